/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): vCard messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppvcard {
    private Xmppvcard() {
    }

    public static class XmppVCardDetail {
        public static class Name {
            private String mFamily = "";
            private String mGiven = "";

            public String getFamily() { return mFamily; }
            public Name setFamily(String v) { mFamily = v == null ? "" : v; return this; }
            public String getGiven() { return mGiven; }
            public Name setGiven(String v) { mGiven = v == null ? "" : v; return this; }
        }

        public static class Organization {
            private String mName = "";

            public String getName() { return mName; }
            public Organization setName(String v) { mName = v == null ? "" : v; return this; }
        }

        public static class Photo {
            private byte[] mBinval = new byte[0];

            public byte[] getBinval() { return mBinval; }
            public Photo setBinval(byte[] v) { mBinval = v == null ? new byte[0] : v; return this; }
        }

        public static class Telephone {
            private String mNumber = "";
            private boolean mHome, mWork, mVoice, mFax, mPager, mCell, mVideo, mBbs, mModem, mIsdn, mPcs, mPref;

            public String getNumber() { return mNumber; }
            public Telephone setNumber(String v) { mNumber = v == null ? "" : v; return this; }
            public boolean getHome() { return mHome; }
            public Telephone setHome(boolean v) { mHome = v; return this; }
            public boolean getWork() { return mWork; }
            public Telephone setWork(boolean v) { mWork = v; return this; }
            public boolean getVoice() { return mVoice; }
            public Telephone setVoice(boolean v) { mVoice = v; return this; }
            public boolean getFax() { return mFax; }
            public Telephone setFax(boolean v) { mFax = v; return this; }
            public boolean getPager() { return mPager; }
            public Telephone setPager(boolean v) { mPager = v; return this; }
            public boolean getCell() { return mCell; }
            public Telephone setCell(boolean v) { mCell = v; return this; }
            public boolean getVideo() { return mVideo; }
            public Telephone setVideo(boolean v) { mVideo = v; return this; }
            public boolean getBbs() { return mBbs; }
            public Telephone setBbs(boolean v) { mBbs = v; return this; }
            public boolean getModem() { return mModem; }
            public Telephone setModem(boolean v) { mModem = v; return this; }
            public boolean getIsdn() { return mIsdn; }
            public Telephone setIsdn(boolean v) { mIsdn = v; return this; }
            public boolean getPcs() { return mPcs; }
            public Telephone setPcs(boolean v) { mPcs = v; return this; }
            public boolean getPref() { return mPref; }
            public Telephone setPref(boolean v) { mPref = v; return this; }
        }

        public static class Email {
            private String mUserid = "";
            private boolean mHome, mWork, mInternet, mPref, mX400;

            public String getUserid() { return mUserid; }
            public Email setUserid(String v) { mUserid = v == null ? "" : v; return this; }
            public boolean getHome() { return mHome; }
            public Email setHome(boolean v) { mHome = v; return this; }
            public boolean getWork() { return mWork; }
            public Email setWork(boolean v) { mWork = v; return this; }
            public boolean getInternet() { return mInternet; }
            public Email setInternet(boolean v) { mInternet = v; return this; }
            public boolean getPref() { return mPref; }
            public Email setPref(boolean v) { mPref = v; return this; }
            public boolean getX400() { return mX400; }
            public Email setX400(boolean v) { mX400 = v; return this; }
        }

        private String mFormattedname = "";
        private String mUrl = "";
        private String mCpCollab = "";
        private Name mName = new Name();
        private Organization mOrganization = new Organization();
        private Photo mPhoto = new Photo();
        private final com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail mNano = new com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail();
        private final List<Telephone> mTelephones = new ArrayList<>();
        private final List<Email> mEmails = new ArrayList<>();

        public String getFormattedname() { return mFormattedname; }
        public XmppVCardDetail setFormattedname(String v) { mFormattedname = v == null ? "" : v; return this; }
        public String getUrl() { return mUrl; }
        public XmppVCardDetail setUrl(String v) { mUrl = v == null ? "" : v; return this; }
        public String getCpCollab() { return mCpCollab; }
        public XmppVCardDetail setCpCollab(String v) { mCpCollab = v == null ? "" : v; return this; }
        public Name getName() { return mName; }
        public XmppVCardDetail setName(Name v) { mName = v; return this; }
        public Organization getOrganization() { return mOrganization; }
        public XmppVCardDetail setOrganization(Organization v) { mOrganization = v; return this; }
        public Photo getPhoto() { return mPhoto; }
        public XmppVCardDetail setPhoto(Photo v) { mPhoto = v; return this; }
        public com.counterpath.sdk.pb.nano.Xmppvcard.XmppVCardDetail getNano() { return mNano; }
        public List<Telephone> getTelephoneListList() { return mTelephones; }
        public List<Email> getEmailListList() { return mEmails; }
    }

    public static final class XmppVCardEvents {
        private XmppVCardEvents() {
        }

        public static class VCardFetchedEvent {
            private String mJid = "";
            private XmppVCardDetail mDetail = new XmppVCardDetail();

            public String getJid() { return mJid; }
            public VCardFetchedEvent setJid(String v) { mJid = v; return this; }
            public XmppVCardDetail getDetail() { return mDetail; }
            public VCardFetchedEvent setDetail(XmppVCardDetail v) { mDetail = v; return this; }
        }

        public static class VCardOperationResultEvent {
            private int mType;
            private int mResult;
            private String mJid = "";

            /** 0 fetch, 1 store. */
            public int getType() { return mType; }
            public VCardOperationResultEvent setType(int v) { mType = v; return this; }
            /** 0 success. */
            public int getResult() { return mResult; }
            public VCardOperationResultEvent setResult(int v) { mResult = v; return this; }
            public String getJid() { return mJid; }
            public VCardOperationResultEvent setJid(String v) { mJid = v; return this; }
        }

        public static class ErrorEvent {
            private String mErrorText = "";

            public String getErrorText() { return mErrorText; }
            public ErrorEvent setErrorText(String v) { mErrorText = v; return this; }
        }
    }
}
