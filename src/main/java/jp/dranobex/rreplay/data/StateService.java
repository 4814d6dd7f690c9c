/*
 * Computes each character's progress state from joined user, character and event rows, chooses the
 * next script to play, and applies the results of a finished script. loadGirls, loadGirl and
 * findGirl read the rows. updateClearState then writes State, UserScript and App sub-objects into
 * each row; assignImages and updateTopMessage read those sub-objects, so it has to run first.
 * buildPlayResult turns a played UserScript into a save object of deltas plus session params, and
 * commitResult writes that object to the state, character, album and item tables.
 */
package jp.dranobex.rreplay.data;

import java.util.Objects;
import java.util.Set;

public final class StateService extends BaseController {

	/**
	 * Shared controller: its context goes to the base class, its userState supplies ability points
	 * and action counts, and its param map receives the values built here.
	 */
	private AppController session;

	public StateService(AppController session) {
		super(session.context);
		this.session = session;
	}

	/**
	 * Builds a time key from a weekday letter plus the zone number (week 3, zone 2 gives "A2"). It
	 * looks up routine rows for this girl, her current event status and that key. With no rows it
	 * returns the girl id plus a fixed suffix. Otherwise it draws random rows up to 100 times and
	 * returns the first script name that differs from the state's UserScript.script_name; if every
	 * draw matches, it returns the last name drawn.
	 */
	private String pickScriptName(JsonObject state, int week, int zone) {
		String girl = state.getNestedString("Event", "girl_id");
		int step = state.getNestedInt("Event", "status");
		// weekday -> time zone letter (weekend days use B)
		JsonObject cells = new JsonObject("0,1,2,3,4,5,6", "B,A,A,A,A,A,B");
		String key = new StringBuilder(String.valueOf(cells.getString(Integer.toString(week)))).append(Integer.toString(zone)).toString();
		JsonObject routine = this.getRoutineTable().findAll("girl_id=" + quote(girl) + ";step=" + step + ";timezone=" + quote(key));
		int len = routine.size();
		String name = new StringBuilder(String.valueOf(girl)).append("S_2_A2_01").toString();
		if (len == 0)
			return name;
		// try to pick a script different from the last one played
		for (int i = 0; i < 100; i++) {
			// Routine rows are read by keys "0" to len-1, so the inclusive random index always
			// names an existing row.
			name = routine.getObject(Integer.toString(randomBetween(0, len - 1))).getNestedString("Routin", "script_name");
			if (!state.getNestedString("UserScript", "script_name").equals(name))
				return name;
		}
		return name;
	}

	/**
	 * Image stays "TALK" while clear_step, clear_ability or clear_impression is 0 or less, so
	 * updateClearState must already have filled State. Once all three are met, parts other than
	 * DATE and ENDING use the part name itself. DATE and ENDING use part_week_zone, for example
	 * "DATE_2_3", unless either value is 10 ("any"), in which case the image stays TALK. INTRO
	 * then overrides all of these, STEPUP is shortened to STEP, and ".png" is appended.
	 */
	public static void assignImages(JsonObject states) {
		for (String row_girl_id : (Set<String>) states.keySet()) {
			JsonObject state = states.getObject(row_girl_id);
			String image = "TALK";
			String part = state.getNestedString("Event", "part");
			if (state.getNestedInt("State", "clear_step") <= 0)
				;
			else if (state.getNestedInt("State", "clear_ability") <= 0)
				;
			else if (state.getNestedInt("State", "clear_impression") <= 0)
				;
			else if (!part.equals("DATE") && !part.equals("ENDING"))
				image = state.getNestedString("Event", "part");
			else {
				int week = state.getNestedInt("UserGirl", "next_week");
				int zone = state.getNestedInt("UserGirl", "next_zone");
				if ((week == 10) || (zone == 10))
					;
				else
					image = new StringBuilder(String.valueOf(state.getNestedString("Event", "part"))).append("_").append(Integer.toString(week))
							.append("_").append(Integer.toString(zone)).toString();
			}
			if (part.equals("INTRO"))
				image = "INTRO";
			if (image.equals("STEPUP"))
				image = "STEP";
			state.putNested("UserGirl", "image", new StringBuilder(image).append(".png").toString());
		}
	}

	/**
	 * Returns true only for a DATE part whose promised time has already passed and whose slot is
	 * not still ahead. A next_week equal to tomorrow, or equal to today with a later zone, counts
	 * as upcoming and gives false. Example: today 3, zone 1; next 3, zone 2 gives false.
	 */
	private static boolean isDateDue(JsonObject state) {
		boolean result = false;
		if (state.getNestedString("Event", "part").equals("DATE")) {
			int nextweek = state.getNestedInt("UserGirl", "next_week");
			int nextzone = state.getNestedInt("UserGirl", "next_zone");
			int curweek = getWeekday(0);
			int curzone = getTimeSlot(0);
			if ((nextweek == (curweek + 1) % 7) || ((nextweek == curweek) && (nextzone > curzone)))
				;
			else if (parseDateTime(state.getNestedString("UserGirl", "dt_promised")) < currentTime())
				result = true;
		}
		return result;
	}

	private static void setPromisedTime(JsonObject dest) {
		int week = dest.getNestedInt("UserGirl", "next_week");
		int zone = dest.getNestedInt("UserGirl", "next_zone");
		// Days until the target weekday fall in the range 1 to 7. The same weekday means a week
		// ahead. Example: today 2, target 5 gives 3, and zone 3 makes it 4.
		int nextweek = (week + 7 - getWeekday(0)) % 7;
		if (nextweek == 0)
			nextweek = 7;
		// zone 3 ends at 06:00 of the following day
		if (zone == 3)
			nextweek++;
		// Moves now forward by the day count, shifts it back six hours, formats it, and keeps only
		// the first ten characters (the date). A time is then appended for zones 1 to 3; any other
		// zone gets an empty time.
		String datetime = formatTimestamp(86400 * nextweek + currentTime() - 21600);
		String date = substringRange(datetime, 0, 10);
		String time = "";
		if (zone == 3)
			time = "06:00";
		else if (zone == 2)
			time = "21:00";
		else if (zone == 1)
			time = "15:00";
		dest.putNested("UserGirl", "dt_promised", new StringBuilder(String.valueOf(date)).append(" ").append(time).toString());
	}

	/**
	 * Each joined row is updated in place, so callers receive the State, App and UserScript
	 * objects alongside the raw columns.
	 */
	public final JsonObject loadGirls() {
		JsonObject states = this.getUserGirlTable().findAll(joinsGirlEvents);
		for (String row_girl_id : (Set<String>) states.keySet())
			this.updateClearState(states.getObject(row_girl_id));
		return states;
	}

	/**
	 * Loads one album row for the girl and step, joined with its events, and also stores it in the
	 * session under userAlbumInfo.
	 */
	public final JsonObject loadAlbumInfo(String girlId, int step) {
		JsonObject img = this.getUserAlbumTable()
				.findOne("user_albums.girl_id=" + quote(girlId) + ";user_albums.step=" + Integer.toString(step) + ";" + joinsAlbumEvents);
		this.session.putParam("userAlbumInfo", img);
		return img;
	}

	/**
	 * Sets four flags (step, ability, impression, datetime) and the amounts still needed, picks
	 * the script to play next into UserScript, and writes display values under App. The ability
	 * points come from the user-wide UserState field ability_point<N>, where N is the girl's
	 * ability_id, not from the girl's own row.
	 */
	public final void updateClearState(JsonObject dest) {
		int now = currentTime();
		JsonObject itemIdList = new JsonObject();
		int step = dest.getNestedInt("UserGirl", "step");
		int impression = dest.getNestedInt("UserGirl", "impression");
		String abiname = "ability_point" + dest.getNestedInt("Girl", "ability_id");
		int ability = this.session.userState.getNestedInt("UserState", abiname);
		// Example: the event needs 30 and the user has 25, so need is 5 and the flag is 0. A
		// negative need means the requirement is met, and it is stored as 0.
		int needAbi = dest.getNestedInt("Event", "ability") - ability;
		int needImp = dest.getNestedInt("Event", "impression") - impression;
		int clearAbility = 0;
		if (needAbi <= 0)
			clearAbility = 1;
		dest.putNested("State", "clear_ability", clearAbility);
		int clearImp = 0;
		if (needImp <= 0)
			clearImp = 1;
		dest.putNested("State", "clear_impression", clearImp);
		dest.putNested("State", "need_ability", (needAbi <= 0) ? 0 : needAbi);
		dest.putNested("State", "need_impression", (needImp <= 0) ? 0 : needImp);
		int clearStep = 0;
		// The step flag is set while the current step has not passed the girl's max_step.
		if (dest.getNestedInt("Girl", "max_step") >= step)
			clearStep = 1;
		dest.putNested("State", "clear_step", clearStep);
		int clearDt = 0;
		int week = getWeekday(now);
		int zone = getTimeSlot(now);
		int nextZone = dest.getNestedInt("UserGirl", "next_zone");
		int nextWeek = dest.getNestedInt("UserGirl", "next_week");
		// 10 means "any" for next_week / next_zone
		if (((nextWeek == 10) || (nextWeek == week)) && ((nextZone == 10) || (nextZone == zone)))
			clearDt = 1;
		String nextDt = "";
		dest.putNested("State", "time_skip", 0);
		// This branch runs only when the schedule alone blocks progress. It builds the display
		// text for the scheduled weekday and period. An owned item 8 then forces the datetime
		// flag, queues item 8 for consumption in item_ids, and sets time_skip.
		if ((clearDt == 0) && (clearStep == 1)) {
			nextDt = new StringBuilder(String.valueOf(getWeekdayName(nextWeek))).append("曜日/").append(getDayPeriod(nextZone)).toString();
			// item 8 lets the date happen outside its scheduled time
			JsonObject item = this.getUserItemTable().findById("item_id", 8);
			if (!isBlank(item) && (item.getNestedInt("UserItem", "num") > 0)) {
				clearDt = 1;
				itemIdList.append(8);
				dest.putNested("State", "time_skip", 1);
			}
		}
		dest.putNested("State", "clear_datetime", clearDt);
		// Overall clearance needs all four flags. An empty event script_name or a CLEAR part then
		// vetoes it.
		clearStep = (((clearStep == 1) && (clearDt == 1) && (clearAbility == 1)) && (clearImp == 1)) ? 1 : 0;
		String scriptName = "";
		String part = "TALK";
		if (dest.getNestedString("Event", "script_name").equals(""))
			clearStep = 0;
		if (dest.getNestedString("Event", "part").equals("CLEAR"))
			clearStep = 0;
		String girlId = dest.getNestedString("UserGirl", "girl_id");
		String title = "";
		// When cleared, the event's own part, script and title are used. Otherwise the part is
		// TALK, the title is empty and a routine script is chosen; an overdue date replaces that
		// script with a help script.
		if (clearStep == 1) {
			part = dest.getNestedString("Event", "part");
			scriptName = dest.getNestedString("Event", "script_name");
			title = dest.getNestedString("Event", "title");
		} else {
			scriptName = this.pickScriptName(dest, week, zone);
			if (isDateDue(dest)) {
				// next_zone is read as text and mapped 1, 2, 3 to A, B, C; any other value passes
				// through unchanged. Example name: RR01S_HELP_DATE_2B for current slot 2 and next
				// zone 2.
				String z = dest.getNestedString("UserGirl", "next_zone");
				if (z.equals("1"))
					z = "A";
				if (z.equals("2"))
					z = "B";
				if (z.equals("3"))
					z = "C";
				scriptName = new StringBuilder(String.valueOf(girlId)).append("S_HELP_DATE_").append(getTimeSlot(0)).append(z).toString();
			}
		}
		// buildPlayResult later reads girl_id, part, dt_start and item_ids from this record. The
		// result field starts at 0.
		JsonObject us = new JsonObject();
		us.setValue("dt_start", formatTimestamp(now));
		us.setValue("girl_id", girlId);
		us.setValue("script_name", scriptName);
		us.setValue("title", title);
		us.setValue("part", part);
		us.setValue("week", week);
		us.setValue("zone", zone);
		us.setValue("item_ids", joinValues(",", itemIdList));
		us.setValue("result", 0);
		dest.setValue("UserScript", us);
		dest.putNested("App", "impression", dest.getNestedString("UserGirl", "impression"));
		dest.putNested("App", "ability_name", getStatName(dest.getNestedInt("Girl", "ability_id")));
		dest.putNested("App", "ability", ability);
		// Girl.top is set by girl id. Ids not listed here, RR02 among them, get 0.
		int girlidNumber = 0;
		if (girlId.equals("RR01"))
			girlidNumber = 40;
		if (girlId.equals("RR03"))
			girlidNumber = 60;
		if (girlId.equals("RR04"))
			girlidNumber = 80;
		if (girlId.equals("RR05"))
			girlidNumber = 40;
		if (girlId.equals("RR06"))
			girlidNumber = 100;
		dest.putNested("Girl", "top", girlidNumber);
		dest.putNested("App", "next_date_time", nextDt);
		// Dates fall every 4 steps. Example: max_step 120 gives max 30, and step 9 gives now 2 and
		// next 3. Next is capped at the max.
		int maxDateCount = dest.getNestedInt("Girl", "max_step") / 4;
		int nowDateCount = (dest.getNestedInt("UserGirl", "step") - 1) / 4;
		int nextDateCount = nowDateCount + 1;
		if (nextDateCount > maxDateCount)
			nextDateCount = maxDateCount;
		dest.putNested("App", "date_count_now", nowDateCount);
		dest.putNested("App", "date_count_next", nextDateCount);
		dest.putNested("App", "date_count_max", maxDateCount);
		// Fetches the event rows at steps (next-1)*4 and next*4, ordered by step, so row 0 is the
		// lower bound and row 1 the upper. Example: next 3 queries step 8 or step 12.
		String dateStepCondition = new StringBuilder("(step=").append(Integer.toString((nextDateCount - 1) * 4)).append(" OR step=").append(Integer.toString(nextDateCount * 4))
				.append(")").toString();
		JsonObject dateEvents = this.getEventTable()
				.findAll("girl_id=" + quote(girlId) + ";conditions;" + dateStepCondition + ";order;step");
		int minimpdate = dateEvents.getObject("0").getNestedInt("Event", "impression");
		int maximpdate = (dateEvents.getObject("1").getNestedInt("Event", "impression") - minimpdate);
		// The impression range is raised to 1 when it is zero. The ability range below is used as
		// computed.
		if (maximpdate == 0)
			maximpdate = 1;
		dest.putNested("App", "date_impression_now", impression - minimpdate);
		dest.putNested("App", "date_impression_max", maximpdate);
		int minabilitydate = dateEvents.getObject("0").getNestedInt("Event", "ability");
		int maxabilitydate = (dateEvents.getObject("1").getNestedInt("Event", "ability") - minabilitydate);
		dest.putNested("App", "date_ability_now", ability - minabilitydate);
		dest.putNested("App", "date_ability_max", maxabilitydate);
	}

	/**
	 * Picks the home girl (RR01 when the setting is blank) and finds her state by Girl.id. If
	 * nothing matches, the last state iterated is used. The checks run in this order: a promised
	 * date, then missing impression, then missing ability, then completion. It reads State and
	 * App, so updateClearState must have run, and it stores text and link as UserState.top_text
	 * and top_link in states.
	 */
	public final void updateTopMessage(JsonObject states) {
		JsonObject top = new JsonObject();
		String girlId = this.session.userState.getNestedString("UserState", "home_girl_id");
		if (isBlank(girlId))
			girlId = "RR01";
		JsonObject current = null;
		for (String row_girl_id : (Set<String>) states.keySet()) {
			current = states.getObject(row_girl_id);
			if (current.getNestedString("Girl", "id").equals(girlId))
				break;
		}
		String girlName = getGirlName(girlId);
		String part = current.getNestedString("Event", "part");
		if (part.equals("DATE")) {
			int week = current.getNestedInt("UserGirl", "next_week");
			int zone = current.getNestedInt("UserGirl", "next_zone");
			String weekstr = getWeekdayName(week);
			String zoneStr = "";
			// Zone 1 and zone 2 get their own ranges; every other value gets the overnight range.
			if (zone == 1)
				zoneStr = "6時～15時";
			else if (zone == 2)
				zoneStr = "15時～21時";
			else
				zoneStr = "21時～翌6時";
			top.setValue("text", new StringBuilder(String.valueOf(girlName)).append("ちゃんとのデート成立中！\n").append(weekstr).append("曜日/").append(zoneStr).append("にお話しよう！")
					.toString());
			top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(girlId).toString());
		} else {
			int needAbility;
			int needImp = current.getNestedInt("State", "need_impression");
			if (needImp > 0) {
				String partStr = "物語が進展！";
				if (part.equals("STEP"))
					partStr = "デート発生！";
				top.setValue("text", new StringBuilder("好感度あと").append(Integer.toString(needImp)).append("で").append(partStr).append("\n").append(girlName)
						.append("ちゃんと話してみよう！").toString());
				top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(girlId).toString());
			} else if ((needAbility = current.getNestedInt("State", "need_ability")) > 0) {
				String abilityName = current.getNestedString("App", "ability_name");
				int abiid = current.getNestedInt("Girl", "ability_id");
				String nextGirl = "RR01";
				if (abiid == 1)
					nextGirl = "RR01";
				else if (abiid == 2)
					nextGirl = "RR02";
				else if (abiid == 3)
					nextGirl = "RR03";
				else
					nextGirl = "RR01";
				String nextGirlName = getGirlName(nextGirl);
				top.setValue("text", new StringBuilder("「").append(abilityName).append("」あと").append(needAbility).append("でデート発生！\n").append(nextGirlName)
						.append("ちゃんと話してみよう！").toString());
				top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(nextGirl).toString());
			} else {
				int step = current.getNestedInt("UserGirl", "step");
				int maxstep = current.getNestedInt("Girl", "max_step");
				// Final step is 120 for RR01 to RR03, 80 for RR04 to RR06, and 120 for any other
				// id.
				int clearstep = 120;
				if ((girlId.equals("RR01") || girlId.equals("RR02")) || girlId.equals("RR03"))
					clearstep = 120;
				else {
					if (girlId.equals("RR04"))
						clearstep = 80;
					if (girlId.equals("RR05"))
						clearstep = 80;
					if (girlId.equals("RR06"))
						clearstep = 80;
				}
				// Past max_step but short of the final step, the message says new content is
				// coming. Its link keeps the literal "{girl_id}" text, and the method returns
				// early after storing it.
				if (step > maxstep) {
					if (maxstep != clearstep) {
						top.setValue("text", "新デート準備中！こうご期待!");
						top.setValue("link", "/girls/script_view?girl_id={girl_id}");
						states.putNested("UserState", "top_text", top.getString("text"));
						states.putNested("UserState", "top_link", top.getString("link"));
						return;
					}
					// Past the final step, the album row at max_step decides the message: a
					// created time within the last 86400 seconds gives the congratulation text,
					// and anything older gives the other text.
					if (step > clearstep) {
						JsonObject albumini = this.getEventTable().findOne("joins;user_albums;user_albums.girl_id = " + quote(girlId) + " AND user_albums.step = " + maxstep);
						int use = parseDateTime(albumini.getNestedString("UserAlbum", "created"));
						int now = currentTime() - 86400;
						// cleared within the last day
						if (use > now) {
							top.setValue("text", new StringBuilder(String.valueOf(girlName)).append("ちゃんクリアおめでとう！").toString());
							top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(girlId).toString());
						} else {
							top.setValue("text", new StringBuilder(String.valueOf(girlName)).append("ちゃんとの愛は永遠だよね？").toString());
							top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(girlId).toString());
						}
						states.putNested("UserState", "top_text", top.getString("text"));
						states.putNested("UserState", "top_link", top.getString("link"));
						return;
					}
				}
				top.setValue("text", new StringBuilder(String.valueOf(girlName)).append("ちゃんに会いに行こう").toString());
				top.setValue("link", new StringBuilder("/girls/script_view?girl_id=").append(girlId).toString());
			}
		}
		states.putNested("UserState", "top_text", top.getString("text"));
		states.putNested("UserState", "top_link", top.getString("link"));
	}

	/**
	 * Builds a save object whose counters are signed strings such as "+80" or "-1", which
	 * commitResult hands to the table updates unchanged. It also fills session params for the
	 * result screen. The girl's state is reloaded and recomputed before anything is applied.
	 */
	public final JsonObject buildPlayResult(JsonObject userScript) {
		String girlId = userScript.getNestedString("UserScript", "girl_id");
		JsonObject items = splitToJson(",", userScript.getNestedString("UserScript", "item_ids"));
		JsonObject oldState = this.findGirl(girlId);
		this.updateClearState(oldState);
		if (isBlank(oldState))
			this.session.redirectWithStatus("no girl data", 404);
		JsonObject favorItem = this.getUserItemTable().findOne("item_id=31");
		JsonObject passionItem = this.getUserItemTable().findOne("item_id=32");
		int abilityId = oldState.getNestedInt("Girl", "get_ability_id");
		String part = userScript.getNestedString("UserScript", "part");
		JsonObject save = new JsonObject();
		JsonObject tips = new JsonObject();
		// Tap "A" adds 5 and tap "B" adds 2; any other value adds nothing.
		String tap = this.session.getParam("tap");
		int effect = 0;
		if (tap.equals("A"))
			effect = 5;
		if (tap.equals("B"))
			effect = 2;
		int abilityGain = 0;
		// TALK adds 80 impression and 6 ability. An overdue date instead moves the promise to
		// tomorrow in the same zone and zeroes both gains. Otherwise item 31 adds 80 and item 32
		// doubles. Example: tap A with both items gives (5+80+80)×2=330.
		if (part.equals("TALK")) {
			effect += 80;
			abilityGain = 6;
			if (isDateDue(oldState)) {
				save.putNested("UserGirl", "next_week", (getWeekday(0) + 1) % 7);
				save.putNested("UserGirl", "next_zone", oldState.getNestedString("UserGirl", "next_zone"));
				setPromisedTime(save);
				abilityGain = effect = 0;
			} else {
				if (favorItem.getNestedInt("UserItem", "num") > 0) {
					items.append(31);
					effect += 80;
					tips.setValue("好意の証", "好感度+80");
				}
				if (passionItem.getNestedInt("UserItem", "num") > 0) {
					items.append(32);
					effect = effect * 2;
					tips.setValue("情熱の証", "好感度×2");
				}
			}
		} else
			effect = 0;
		int dttm = parseDateTime(userScript.getNestedString("UserScript", "dt_start"));
		int timezoneN = getWeekday(dttm);
		if (dttm == 0)
			dttm = currentTime();
		// hour of day in UTC+9
		int nowTime = dttm + 3600 * 9;
		nowTime = (nowTime / 3600) % 24;
		JsonObject chanceTimeList;
		// Weekends (0 and 6) and weekdays use different hour lists. An hour in the list triples
		// the gain; example: 330 becomes 990 at 21:00 on a weekday.
		if ((timezoneN == 0) || (timezoneN == 6))
			chanceTimeList = new JsonObject("12,13,18,19,20,21,22,23", "");
		else
			chanceTimeList = new JsonObject("7,8,12,13,20,21,22,23", "");
		int chance = 1;
		if (chanceTimeList.containsKey(Integer.toString(nowTime)))
			chance = 3;
		effect *= chance;
		if (chance != 1)
			tips.setValue("チャンスタイム", "好感度×" + Integer.toString(chance));
		this.session.putParam("chance_value", chance);
		// When actions are at their maximum, dt_last_recovery is stamped with formatTimestamp(0)
		// before one action is spent.
		if (Objects.equals(this.session.userState.getNestedString("UserState", "action_num"), this.session.userState.getNestedString(
				"UserState", "action_max")))
			save.putNested("UserState", "dt_last_recovery", formatTimestamp(0));
		save.putNested("UserState", "action_num", "-1");
		save.putNested("UserState", new StringBuilder("ability_point").append(abilityId).toString(), new StringBuilder("+").append(abilityGain).toString());
		save.putNested("UserState", "get_impression", new StringBuilder("+").append(effect).toString());
		// TALK keeps the step. Other parts advance it by one and reset the schedule to 10/10
		// ("any"). A positive event zone instead schedules the event's week and zone, a positive
		// days value replaces the week with the weekday that many days ahead, and the promised
		// time is then recomputed.
		int step = oldState.getNestedInt("UserGirl", "step");
		save.putNested("UserGirl", "step", step);
		if (part.equals("TALK"))
			;
		else {
			save.putNested("UserGirl", "step", step + 1);
			save.putNested("UserGirl", "next_zone", 10);
			save.putNested("UserGirl", "next_week", 10);
			int nz = oldState.getNestedInt("Event", "zone");
			if (nz > 0) {
				nz = oldState.getNestedInt("Event", "zone");
				save.putNested("UserGirl", "next_week", oldState.getNestedInt("Event", "week"));
				save.putNested("UserGirl", "next_zone", nz);
				nz = oldState.getNestedInt("Event", "days");
				if (nz > 0)
					save.putNested("UserGirl", "next_week", getWeekday(nz * 3600 * 24 + currentTime()));
				setPromisedTime(save);
			}
		}
		save.putNested("UserGirl", "impression", new StringBuilder("+").append(effect).toString());
		save.putNested("UserGirl", "id", oldState.getNestedString("UserGirl", "id"));
		// These parts record an album entry at the step before it is incremented. commitResult
		// inserts the entry only when no row exists for that girl and step.
		if (part.equals("INTRO") || (part.equals("STORY") || part.equals("DATE") || part.equals("ENDING"))) {
			save.putNested("UserAlbum", "user_id", 0);
			save.putNested("UserAlbum", "girl_id", girlId);
			save.putNested("UserAlbum", "step", step);
			save.putNested("UserAlbum", "buy_flag", "0");
		}
		save.setValue("UseItem", items);
		this.session.putParam("pluses", tips);
		this.session.putParam("item_ids", items);
		this.session.putParam("part", part);
		this.session.putParam("get_ability_id", abilityId);
		this.session.putParam("get_ability", abilityGain);
		this.session.putParam("get_impression", effect);
		this.session.putParam("userGirlInfo", oldState);
		this.session.putParam("userScriptInfo", userScript);
		int ai = oldState.getNestedInt("Girl", "ability_id");
		this.session.putParam("ability_name", getStatName(ai));
		this.session.putParam("get_ability_name", getStatName(abilityId));
		return save;
	}

	/**
	 * Returns the raw joined row without the clear-state fields that loadGirl adds.
	 */
	public final JsonObject findGirl(String girlId) {
		return this.getUserGirlTable().findOne("user_girls.girl_id=" + quote(girlId) + ";" + joinsGirlEvents);
	}

	/**
	 * Marks script row 0 as finished and applies the UserState and UserGirl deltas, the latter by
	 * the id from the save object. An album row is inserted only if none exists for that girl and
	 * step. Each listed item the user owns gets num "-1", so an id listed twice is decremented
	 * twice, and ids with no user row are skipped.
	 */
	public final void commitResult(JsonObject result) {
		this.getUserScriptTable().updateById(0, new JsonObject("result", "1"));
		this.getUserStateTable().updateById(0, result.getObject("UserState"));
		int userGirlId = result.getNestedInt("UserGirl", "id");
		this.getUserGirlTable().updateById(userGirlId, result.getObject("UserGirl"));
		JsonObject userAlbumDef = result.getObject("UserAlbum");
		if (!isBlank(userAlbumDef)) {
			String cond0 = userAlbumDef.getString("girl_id");
			String cond1 = userAlbumDef.getString("step");
			JsonObject exist = this.getUserAlbumTable().findOne("girl_id=" + quote(cond0) + " AND step=" + cond1);
			if (isBlank(exist))
				this.getUserAlbumTable().insertRow(userAlbumDef);
		}
		JsonObject items = result.getObject("UseItem");
		int itemId, existId;
		JsonObject existItem;
		for (String row_id : (Set<String>) items.keySet()) {
			itemId = items.getInt(row_id);
			existItem = this.getUserItemTable().findOne("item_id=" + Integer.toString(itemId));
			if (isBlank(existItem))
				continue;
			existId = existItem.getNestedInt("UserItem", "id");
			this.getUserItemTable().updateById(existId, new JsonObject("num", "-1"));
		}
	}

	/**
	 * Same query as findGirl, followed by updateClearState, so the returned row carries State, App
	 * and UserScript.
	 */
	public final JsonObject loadGirl(String key) {
		JsonObject state = this.getUserGirlTable().findOne("user_girls.girl_id=" + quote(key) + ";" + joinsGirlEvents);
		this.updateClearState(state);
		return state;
	}
}
