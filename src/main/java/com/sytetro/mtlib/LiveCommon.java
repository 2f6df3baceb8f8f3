/*
 * Forwards game milestones to two tracking SDKs. mat records the user id and, depending on the
 * type, reports a login, level, achievement or tutorial completion through the MobileAppTracker
 * singleton. partyTrack turns a type and parameter into one of the fixed event ids and sends it
 * with Track.event. Exceptions from either SDK are logged and not rethrown, and unknown types or
 * parameters send nothing.
 */
package com.sytetro.mtlib;

import com.sytetro.mtlib.debug.DLog;
import com.mobileapptracker.MobileAppTracker;

import it.partytrack.sdk.Track;

public class LiveCommon {
	// Mobile App Tracking
	public static final int MAT_TEST = -1;
	public static final int MAT_LOGIN = 1;
	public static final int MAT_LEVEL_ACHIEVED = 2;
	public static final int MAT_ACHIEVEMENT_UNLOCKED = 3;
	public static final int MAT_TUTORIAL_COMPLETE = 4;
	
	/**
	 * Updated by every mat call, whatever its type, and read back through getUserId.
	 */
	private static int _userId = 0;
	
	public static int getUserId() {
		return _userId;
	}

	public static String sandbox(String src)
	{
		// Adds a prefix, so "abc" returns "java:abc".
		return "java:" + src;
	}
	
	/**
	 * Mobile App Tracker
	 * @param userId
	 * @param type
	 * @param param
	 */
	public static void mat(int userId, int type, String param) {
		// Stored before the type check, so even an unrecognised type updates the id.
		_userId = userId;
		
		if (MAT_LOGIN == type) {
			try {
				MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				mobileAppTracker.setUserId(Integer.toString(userId));
				mobileAppTracker.measureAction("login");
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if(MAT_LEVEL_ACHIEVED == type) {
			int level = 0;
			try {
				// A parameter that does not parse is logged, and the event is still sent with
				// level 0.
				level = Integer.parseInt(param);
			} catch (Exception ex) {
				DLog.d(ex.toString());
			}
			
			try {
				MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				mobileAppTracker.setUserId(Integer.toString(userId));
				mobileAppTracker.setEventLevel(level);
				mobileAppTracker.measureAction("level_achieved");
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if(MAT_ACHIEVEMENT_UNLOCKED == type) {
			// The parameter is passed through unchanged as the content id.
			String achievementId = param;
			try {
				MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				mobileAppTracker.setUserId(Integer.toString(userId));
				mobileAppTracker.setEventContentId(achievementId);
				mobileAppTracker.measureAction("achievement_unlocked");
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if(MAT_TUTORIAL_COMPLETE == type) {
			try {
				MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				mobileAppTracker.setUserId(Integer.toString(userId));
				mobileAppTracker.measureAction("tutorial_complete");
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if(MAT_TEST == type) {
			// The test type sends nothing and only logs the id stored above.
			DLog.d("user id is just updated: %d", _userId);
		}
	}
	
	// Party Track
	public static final int PT_TUTORIAL_PROGRESS = 1;
	public static final int PT_TUTORIAL_END_BEFORE_DL = 2;
	public static final int PT_TUTORIAL_END_AFTER_DL = 3;
	public static final int PT_LEVEL_ACHIEVED = 4;
	public static final int PT_ACHIEVEMENT_UNLOCKED = 5;

	/**
	 * チュートリアル達成IDのdefine
	 */
	private static final int PT_EVENT_ID_TUTORIAL_LIVE_END = 44912;
	private static final int PT_EVENT_ID_TUTORIAL_END_BEFORE_DL = 44913;
	private static final int PT_EVENT_ID_TUTORIAL_END_AFTER_DL = 44914;
	
	/**
	 * ユーザーレベル達成IDのdefine
	 */
	private static final int PT_EVENT_ID_USER_LEVEL_005 = 44937;
	private static final int PT_EVENT_ID_USER_LEVEL_010 = 44938;
	private static final int PT_EVENT_ID_USER_LEVEL_015 = 44939;
	
	/**
	 * スカウト達成IDのdefine
	 */
	private static final int PT_EVENT_ID_SCOUT_PROGRESS_001 = 44940;
	private static final int PT_EVENT_ID_SCOUT_PROGRESS_002 = 44941;
	private static final int PT_EVENT_ID_SCOUT_PROGRESS_003 = 44942;
	private static final int PT_EVENT_ID_SCOUT_PROGRESS_004 = 44943;
	
	/**
	 * PartyTrack
	 * @param type
	 * @param param
	 */
	public static void partyTrack(int type, int param) {
		DLog.d("PartyTrack type:" + type + " param:" + param);
		
		if (PT_TUTORIAL_PROGRESS == type) {
			// Only parameter 35 of the tutorial progress type sends an event; other steps are
			// ignored.
			switch (param) {
			case 35:	// チュートリアル達成
				try {
					sendPTEventId(PT_EVENT_ID_TUTORIAL_LIVE_END);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			}
		} else if (PT_TUTORIAL_END_BEFORE_DL == type) {	// チュートリアル達成(DL前)
			try {
				sendPTEventId(PT_EVENT_ID_TUTORIAL_END_BEFORE_DL);
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if (PT_TUTORIAL_END_AFTER_DL == type) {	// チュートリアル達成(DL後)
			try {
				sendPTEventId(PT_EVENT_ID_TUTORIAL_END_AFTER_DL);
			} catch (Exception e) {
				DLog.e(e.toString());
			}
		} else if (PT_LEVEL_ACHIEVED == type) {
			// パラメータ取得
			switch (param) {
			// Only levels 5, 10 and 15 send an event; level 7, for example, matches no case and
			// sends nothing.
			case 5:	// レベル 5 達成時に送信
				try {
					sendPTEventId(PT_EVENT_ID_USER_LEVEL_005);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;

			case 10:	// レベル 10 達成時に送信
				try {
					sendPTEventId(PT_EVENT_ID_USER_LEVEL_010);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;

			case 15:	// レベル 15 達成時に送信
				try {
					sendPTEventId(PT_EVENT_ID_USER_LEVEL_015);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			}
		} else if (PT_ACHIEVEMENT_UNLOCKED == type) {
			// Parameters 2 to 5 map to the four scout ids in order, so 2 sends the first and 5 the
			// last; other values send nothing.
			switch (param) {
			case 2:	// スカウト達成
				try {
					sendPTEventId(PT_EVENT_ID_SCOUT_PROGRESS_001);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			case 3:	// スカウト達成
				try {
					sendPTEventId(PT_EVENT_ID_SCOUT_PROGRESS_002);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			case 4:	// スカウト達成
				try {
					sendPTEventId(PT_EVENT_ID_SCOUT_PROGRESS_003);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			case 5:	// スカウト達成
				try {
					sendPTEventId(PT_EVENT_ID_SCOUT_PROGRESS_004);
				} catch (Exception e) {
					DLog.e(e.toString());
				}
				break;
			}
		}
	}
	
	/**
	 * EventIdの送信
	 * @param eventId
	 */
	private static void sendPTEventId(int eventId) {
		// Exceptions from Track.event are not caught here; each caller in partyTrack wraps this
		// call and logs them.
		DLog.d("send PartyTrack Event Id:" + eventId);
		
		// イベント送信
		Track.event(eventId);
	}
}
