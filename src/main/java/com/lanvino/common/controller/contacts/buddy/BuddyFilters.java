/*
 * Predicates that select buddies for list views. The composite filters join two simpler ones with
 * a logical and: TeamOnline and NonTeamOnline each combine Online with a team predicate.
 */
package com.lanvino.common.controller.contacts.buddy;

public class BuddyFilters {
	
	public interface IBuddyFilter {
		boolean apply(Buddy buddy);
	}
	
	public static class Team implements IBuddyFilter {
		@Override
		public boolean apply(Buddy buddy) {
			return buddy != null; 
		}
	}
	
	public static class NonTeam implements IBuddyFilter {
		@Override
		public boolean apply(Buddy buddy) {
			return buddy != null;
		}
	}
	
	public static class Online implements IBuddyFilter {
		@Override
		public boolean apply(Buddy buddy) {
			// Online needs a presence that is not offline, so a buddy with no presence counts as
			// offline.
			return buddy != null && buddy.getPresence() != null && !buddy.getPresence().isStatusOffline();
		}
	}
	
	public static class TeamOnline implements IBuddyFilter {
		
		private Online online = new Online();
		private Team team = new Team();

		@Override
		public boolean apply(Buddy buddy) {
			return team.apply(buddy) && online.apply(buddy);
		}
	}
	
	public static class NonTeamOnline implements IBuddyFilter {
		
		private Online onlineList = new Online();
		private NonTeam nonTeam = new NonTeam();
		
		@Override
		public boolean apply(Buddy buddy) {
			return onlineList.apply(buddy) && nonTeam.apply(buddy);
		}
	}
	
	public static class All implements IBuddyFilter {
		@Override
		public boolean apply(Buddy buddy) {
			// All accepts null as well.
			return true;
		}
	}


}
