package com.alrilix.pigeon.message.client;

import com.alrilix.pigeon.Config;
import com.alrilix.pigeon.util.HttpRequester;
import com.alrilix.pigeon.util.HttpRespons;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the score verifier HTTP service. The action code picks the operation and race_no
 * picks the race.
 */
public class ScoreQueueValidator {
	
	private static final int ACTION_QUERY_TOTAL = 1;
	private static final int ACTION_REQUEST_FOR_DIFF = 2;
	private static final int ACTION_REQUEST_FOR_RESEND = 3;
	private static final int ACTION_POST_REPORT = 4;
	private static final String VERIFIER_URL = Config.getInstance().getProperty("score_verifier_url", "http://verifier.example:8086/ScoreQueueVerifier/verify_scores");
	
	/**
	 * Returns the verifier's total for the race. A body that is not a plain integer once CR and LF
	 * are stripped gives 0, the same as a real zero.
	 */
	public int queryTotal(String raceNo) throws IOException{
		HttpRequester requester = new HttpRequester();
		Map<String,String> params= new HashMap<String, String>();
		params.put("action", String.valueOf(ACTION_QUERY_TOTAL));
		params.put("race_no", raceNo);
		HttpRespons resp = requester.sendGet(VERIFIER_URL, params);
		String countStr = resp.getContent();
		int count = 0;
		try {
			count = Integer.parseInt(countStr.replaceAll("\r", "").replaceAll("\n", ""));
		}catch(NumberFormatException e){
			count = 0;
		}
		return count;
	}
	
	/**
	 * Keys are joined with a trailing comma, for example ["a","b"] becomes "a,b,". An empty list
	 * sends an empty string.
	 */
	public int requestForResend(String raceNo,List<String> keys) throws IOException{
		String reply = postKeys(ACTION_REQUEST_FOR_RESEND, raceNo, keys);
	
		int count = 0;
		try {
			// A non-numeric reply yields 0, just as in queryTotal.
			count = Integer.parseInt(reply);
		}catch(NumberFormatException e){
			count = 0;
		}
		return count;
	}
	
	/**
	 * Sends the client's keys like requestForResend, but only asks which keys the verifier holds
	 * that the client lacks. The reply text, CR and LF stripped, is returned as it is.
	 */
	public String requestForDiff(String raceNo,List<String> keys) throws IOException{
		return postKeys(ACTION_REQUEST_FOR_DIFF, raceNo, keys);
	}

	/**
	 * Posts the action with the race and the client's keys joined with a trailing comma, for
	 * example ["a","b"] becomes "a,b,"; returns the reply with CR and LF stripped.
	 */
	private String postKeys(int action, String raceNo, List<String> keys) throws IOException{
		StringBuilder sb = new StringBuilder();
		for(String s : keys){
			sb.append(s).append(",");
		}
		HttpRequester requester = new HttpRequester();
		Map<String,String> params= new HashMap<String, String>();
		params.put("action", String.valueOf(action));
		params.put("race_no", raceNo);
		params.put("keys", sb.toString());
		HttpRespons resp = requester.sendPost(VERIFIER_URL, params);
		return resp.getContent().replaceAll("\r", "").replaceAll("\n", "");
	}
	
	/**
	 * Posts a plain-text report for the club. True only when the verifier answers "ok".
	 */
	public boolean postReport(String clubNo,String report) throws IOException{
		HttpRequester requester = new HttpRequester();
		Map<String,String> params= new HashMap<String, String>();
		params.put("action", String.valueOf(ACTION_POST_REPORT));
		params.put("club_no", clubNo);
		params.put("report", report);
		HttpRespons resp = requester.sendPost(VERIFIER_URL, params);
		return "ok".equalsIgnoreCase(resp.getContent().replaceAll("\r", "").replaceAll("\n", "").trim());
	}
}
