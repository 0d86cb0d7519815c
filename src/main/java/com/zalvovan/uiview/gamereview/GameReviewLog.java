package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** The game review's platform logs, under the UI views' log id 102 (the detail ids are this kit's). */
public class GameReviewLog {
	private static final int LOG_ID = 102;

	public static void showReviewView() {
		send(33);
	}

	public static void rewardFail() {
		send(34);
	}

	private static void send(int detailId) {
		Map<String, Object> desc = new HashMap<>();
		desc.put("GameCode", Configuration.getGameCode());
		LogImpl.getInstance().sendPlatformLog(LOG_ID, detailId, desc);
	}
}
