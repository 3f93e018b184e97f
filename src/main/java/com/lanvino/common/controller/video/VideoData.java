package com.lanvino.common.controller.video;

/** Video types shared with the video observers. */
public class VideoData {
	public enum EOrientation {
		Portrait,
		Landscape,
		ReversePortrait,
		ReverseLandscape
	}
}
