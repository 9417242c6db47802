/*
 * Holds one scraped match: the team names and logo URLs, team one's win percentage, the match page
 * URL, the relative time text and the local start time. It also holds two HTML renderings of the
 * preview, one with odds and one without. MatchRequester fills it and MainActivity reads it.
 */
package com.brimevex.csgomatches;

import java.util.Calendar;

public class Match {
	String html;
	String htmlNoOdds;
	String teamOne;
	String teamTwo;
	String teamOneURL;
	String teamTwoURL;
	String matchPageUrl;
	/**
	 * Team one's percentage; team two's is 100 minus this.
	 */
	int odds;
	String time;
	/**
	 * Start time already converted to the device's time zone.
	 */
	Calendar calendar;

	public String getTime() {
		return time;
	}

	/**
	 * Cuts anything after " ago" or " now", so "2 hours ago extra" becomes "2 hours ago". Other
	 * text is kept whole.
	 */
	public void setTime(String time) {
		if (time.contains(" ago"))
			this.time = time.substring(0, time.indexOf(" ago") + 4);
		else if (time.contains(" now"))
			this.time = time.substring(0, time.indexOf(" now") + 4);
		else
			this.time = time;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtmlNoOdds() {
		return htmlNoOdds;
	}

	public void setHtmlNoOdds(String htmlNoOdds) {
		this.htmlNoOdds = htmlNoOdds;
	}

	/**
	 * true selects the version with odds, false the one with the percentages blanked out.
	 */
	public String getHtml(boolean odds) {
		return odds ? html : htmlNoOdds;
	}

	public String getTeamOne() {
		return teamOne;
	}

	public void setTeamOne(String teamOne) {
		this.teamOne = teamOne;
	}

	public String getTeamTwo() {
		return teamTwo;
	}

	public void setTeamTwo(String teamTwo) {
		this.teamTwo = teamTwo;
	}

	public String getMatchPageUrl() {
		return matchPageUrl;
	}

	public void setMatchPageUrl(String matchPageUrl) {
		this.matchPageUrl = matchPageUrl;
	}

	public int getOdds() {
		return odds;
	}

	public void setOdds(int odds) {
		this.odds = odds;
	}

	public String getTeamOneURL() {
		return teamOneURL;
	}

	public void setTeamOneURL(String teamOneURL) {
		this.teamOneURL = teamOneURL;
	}

	public String getTeamTwoURL() {
		return teamTwoURL;
	}

	public void setTeamTwoURL(String teamTwoURL) {
		this.teamTwoURL = teamTwoURL;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
}
