/*
 * Exercises the game's local server, DbHelper, by rendering game URLs through render and then
 * reading the SQLite tables directly with executeSql. Each test takes the DbHelper of a newly
 * built activity and calls /users/login first, so a user row exists before the test body runs. A
 * page comes back as JSON, as HTML, or as a "Location:" line for a redirect, and tests check both
 * the text and the stored rows. Love is the count of item 1 in user_items, and transactionCount
 * adds up the love taken by exchanges and draws.
 */
package jp.dranobex.rreplay.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import jp.dranobex.rreplay.data2.GirlTable;
import jp.dranobex.rreplay.data2.ReplayInfo;
import jp.dranobex.rreplay.data2.ReplayTaps;
import jp.dranobex.rreplay.data2.VoiceList;
import jp.dranobex.rreplay.phase.PlayerDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local server's jobs, each started as the game starts it: a URL through DbHelper.render, on
 * the shipped SQL and VIEW assets. Page links through WebContentView.handleUrl (a refused name on
 * the tutorial page, a redirect followed in the main view) are shown from the game in
 * phase/TutorialPhaseTest and phase/HomePhaseTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	/**
	 * The activity's DbHelper, held in its updateChecker field.
	 */
	private DbHelper db;

	@Before
	public void setUp() throws Exception {
		// A new PlayerDriver gives a new activity for each test. Login runs first so the body
		// starts with one user and that user's girls.
		db = new PlayerDriver().activity.updateChecker;
		get("/users/login");
	}

	/**
	 * Paths are given host-relative and prefixed with a host, since render takes the full URL the
	 * game sends.
	 */
	private String get(String path) {
		return db.render("http://gs.game.example" + path);
	}

	private JSONObject json(String path) throws Exception {
		return new JSONObject(get(path));
	}

	/**
	 * Returns the first column of the first row as a string. The query must be a SELECT that
	 * yields a row. The cursor is closed here so repeated reads leave none open.
	 */
	private String value(String sql) {
		Cursor c = (Cursor) db.executeSql(sql);
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	private int love() {
		return Integer.parseInt(value("SELECT num FROM user_items WHERE item_id=1"));
	}

	// Job 1
	@Test
	public void firstStartCreatesTablesAndLoginMakesOneSave() throws Exception {
		// Fifteen tables remain once SQLite's and Android's own tables are left out, and RR01 to
		// RR03 are the only girls playable at first.
		assertEquals("15", value("SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name NOT LIKE 'android%'"));
		assertEquals("RR01,RR02,RR03", value("SELECT group_concat(id) FROM girls WHERE can_play=1"));
		JSONObject user = json("/users/login").getJSONObject("User");
		assertFalse(user.getString("name").isEmpty());
		assertFalse(user.getString("game_name").isEmpty());
		assertEquals("0", user.getString("init_seq"));
		// Login keeps returning the same user: a second call gives the same name, and there is
		// still one users row and six user_girls rows.
		assertEquals(user.getString("name"), json("/users/login").getJSONObject("User").getString("name"));
		assertEquals("1", value("SELECT count(*) FROM users"));
		assertEquals("6", value("SELECT count(*) FROM user_girls"));
	}

	// Job 2 and the name checks of /users/users and the tutorial page
	@Test
	public void namesAreCheckedThenStored() throws Exception {
		// An 11-letter name is refused with NG and a message, and it is not stored.
		JSONObject refused = json("/users/users?name=abcdefghijk&game_name=x");
		assertEquals("NG", refused.getJSONObject("Result").getString("result"));
		assertEquals("全角5文字以内で入力してください", refused.getString("message"));
		assertEquals("0", value("SELECT count(*) FROM users WHERE name='abcdefghijk'"));

		// A valid request stores the names. A six-letter game_name is kept as its first five
		// letters, init_seq becomes 1 and home_girl_id comes from the request.
		JSONObject ok = json("/users/users?name=Taro&game_name=Hanako&home_girl_id=RR02");
		assertEquals("Taro", ok.getJSONObject("User").getString("name"));
		assertEquals("Hanak", ok.getJSONObject("User").getString("game_name"));
		assertEquals("1", ok.getJSONObject("User").getString("init_seq"));
		assertEquals("RR02", ok.getJSONObject("UserState").getString("home_girl_id"));

		// The tutorial page refuses a six-letter name with a message of its own.
		assertTrue(get("/tutorials/tuto01?name=abcdef&game_name=ab&inputed=1").contains("名前は5文字以内で入力してください"));
		// A blank name takes the other one, so the confirmation shows both as "ab".
		assertTrue(get("/tutorials/tuto01?name=&game_name=ab&inputed=1").contains("name=ab&game_name=ab&write=1"));
		// A '$' in a name is shown as typed.
		assertTrue(get("/tutorials/tuto01?name=Ke$1&game_name=Yui&inputed=1").contains("名前 Ke$1"));
	}

	// Job 3: home status, taps, model files, a talk and its result, then a story step and a replay
	@Test
	public void girlsTalkAndResult() throws Exception {
		// Six girls are listed, with RR03 at index 2. RR01 shows the talk image, while RR04, not
		// playable at first, shows the intro image.
		GirlTable girls = new GirlTable(json("/girls/girls"));
		assertEquals(6, girls.size());
		assertEquals(2, girls.indexOf("RR03"));
		assertEquals("S1", girls.getCostumeId("RR01"));
		assertEquals("TALK.png", girls.getImage("RR01"));
		assertEquals("INTRO.png", girls.getImage("RR04"));

		// Area 1's tap list has four areas, the head tap's voice and four voice files. The
		// resource=1 form and live2d_info each give a four-entry VoiceList.
		ReplayTaps taps = new ReplayTaps(json("/girls/tap_list?area=1&girl_id=RR01&step=0"));
		assertEquals(4, taps.getAreas().size());
		assertEquals("RR01_TAP_HEAD.mp3", taps.pickTap("HEAD").get("file"));
		assertEquals(4, taps.voices.getFiles().length);
		assertEquals(4, new VoiceList(get("/girls/tap_list?girl_id=RR01&step=0&resource=1")).size());

		assertEquals(4, new VoiceList(get("/girls/live2d_info?resource=1&girl_id=RR01&costume_id=S1")).size());

		// A first talk gives its script name, the result URL to jump to afterwards and a
		// background in the titles map.
		ReplayInfo talk = new ReplayInfo(json("/girls/script_view?girl_id=RR01"));
		assertEquals("RR01S_TALK_01", talk.getScriptName());
		assertEquals("/girls/script_result/?girl_id=RR01", talk.getJumpUrl());
		assertEquals("talk_system_bg06.jpg", talk.getTitles().get("bg_img"));

		String result = get(talk.getJumpUrl() + "&tap=A");
		// Chance time can't be fixed from here, so both outcomes are accepted. The result page
		// must show the same gain, ability_point1 reads 6, and the step moves to 1.
		int impression = Integer.parseInt(value("SELECT impression FROM user_girls WHERE girl_id='RR01'"));
		// tap A gives 5 plus 80 for a talk, tripled in chance time
		assertTrue(impression == 85 || impression == 255);
		assertTrue(result.contains("好感度 +" + impression));
		assertEquals("6", value("SELECT ability_point1 FROM user_states"));
		assertEquals("1", value("SELECT step FROM user_girls WHERE girl_id='RR01'"));

		// At step 1 the redirect gives the first story script. Finishing it moves the step to 2
		// and adds album step 1 as unbought.
		ReplayInfo story = new ReplayInfo(json("/girls/script_redirect?girl_id=RR01"));
		assertEquals("RR01S_M01", story.getScriptName());
		get(story.getJumpUrl() + "&tap=A");
		assertEquals("2", value("SELECT step FROM user_girls WHERE girl_id='RR01'"));
		assertEquals("0", value("SELECT buy_flag FROM user_albums WHERE girl_id='RR01' AND step=1"));

		// A ".replay.0" suffix replays the opening script. RR04 has a script of its own, and its
		// result page links to item 27, whose exchange later makes RR04 playable.
		assertEquals("RR01S_OP", new ReplayInfo(json("/girls/script_view?girl_id=RR01.replay.0")).getScriptName());
		assertEquals("RR04S_KAIHI", new ReplayInfo(json("/girls/script_view?girl_id=RR04")).getScriptName());
		assertTrue(get("/girls/rr04s_kaihi_result?nc=1").contains("item_id=27"));
	}

	// Stamina: one point back per 2880 s, the clock restarting at the cap; a talk spends one, an
	// item-1 use adds at most the room left and costs that much love.
	@Test
	public void staminaRecoversAndIsSpent() throws Exception {
		int now = BaseController.currentTime();
		// With 2 points and 6000 s elapsed, two points come back (2 × 2880 = 5760), giving 4. The
		// clock moves on by the 5760 s used, leaving it 240 s behind now.
		db.executeSql("UPDATE user_states SET action_num=2, dt_last_recovery='" + BaseController.formatTimestamp(now - 6000) + "'");
		JSONObject state = json("/girls/girls").getJSONObject("UserState");
		assertEquals("4", state.getString("action_num"));
		assertEquals(BaseController.formatTimestamp(now - 240), value("SELECT dt_last_recovery FROM user_states"));

		// With 7 points and 3000 s elapsed, one point comes back, giving 8, the cap.
		db.executeSql("UPDATE user_states SET action_num=7, dt_last_recovery='" + BaseController.formatTimestamp(now - 3000) + "'");
		get("/news/news");
		assertEquals("8", value("SELECT action_num FROM user_states"));

		get("/girls/script_view?girl_id=RR02");
		get("/girls/script_result/?girl_id=RR02&tap=B");
		// The talk spends one point, from 8 to 7.
		assertEquals("7", value("SELECT action_num FROM user_states"));

		get("/items/add?num=5");
		// The 5 love added are all there is, since /items/add adds to a starting 0. At 6 points
		// the room left is 2, so using five of item 1 gives +2, reaching 8, and costs 2 love,
		// leaving 3.
		db.executeSql("UPDATE user_states SET action_num=6");
		assertTrue(get("/items/use_result?item_id=1&item_num=5&use_num=5&layout=popup").contains("体力が +2 されました"));
		assertEquals("8", value("SELECT action_num FROM user_states"));
		assertEquals(3, love());
	}

	// Job 4
	@Test
	public void albumsPagedCostumesAndAlarms() throws Exception {
		// Nine albums are inserted for RR02, with step 4 already bought. The listing reports ten
		// entries, eight on the first page and two on the second, with a link to page 2.
		db.executeSql("INSERT INTO user_albums (girl_id, step, buy_flag) VALUES ('RR02',1,0),('RR02',2,0),('RR02',3,0),('RR02',4,1),('RR02',5,0),('RR02',6,0),('RR02',7,0),('RR02',8,0),('RR02',9,0)");
		String page1 = get("/albums/albums?girl_id=RR02");
		assertTrue(page1.contains("1 - 8 ／ 10 件"));
		assertTrue(page1.contains("href=\"/albums/albums?page=2&girl_id=RR02\""));
		// The first entry replays the opening, and an unbought step links to exchanging item 2 for
		// it. The bought step 4's image page shows its event image.
		assertTrue(page1.contains("/girls/script_redirect?girl_id=RR02.replay.0"));
		assertTrue(page1.contains("/items/exchange_confirm?item_id=2&girl_id=RR02&step=1"));
		assertTrue(get("/albums/albums?girl_id=RR02&page=2").contains("9 - 10 ／ 10 件"));
		assertTrue(get("/albums/album_image?girl_id=RR02&step=4").contains("OBB/WEBROOT/img/event/RR02S_D01.jpg"));

		// A costume change goes through confirm, then through result with choice=yes, which stores
		// S2 in user_girls.
		assertTrue(get("/albums/costume?girl_id=RR02").contains("img/costume/cos_02_01.png"));
		assertTrue(get("/albums/costume_confirm?costume_id=S2&girl_id=RR02").contains("/albums/costume_result?costume_id=S2&girl_id=RR02"));
		get("/albums/costume_result?costume_id=S2&girl_id=RR02&choice=yes");
		assertEquals("S2", value("SELECT costume_id FROM user_girls WHERE girl_id='RR02'"));

		String alarms = get("/albums/alarm_tab?girl_id=RR02");
		assertTrue(alarms.contains("みずほの目覚まし"));
		assertTrue(alarms.contains("/items/exchange_confirm?item_id=4&girl_id=RR02&id=2"));
	}

	// Job 5: shop, bag, exchange and each item's effect, use, add
	@Test
	public void shopExchangesApplyEachItem() throws Exception {
		// /items/add returns the new total. The popup confirm carries the current love as
		// before_love, and the result checks it.
		assertEquals("200", json("/items/add?num=200").getJSONObject("UserItem").getString("num"));
		String shop = get("/items/items");
		assertTrue(shop.contains("好意の証セット"));
		assertFalse(shop.contains("思い出メモ"));
		assertTrue(get("/items/exchange_confirm?item_id=6&item_num=2&layout=popup").contains("before_love=200"));

		get("/items/exchange_result?item_id=6&item_num=2&before_love=200");
		assertEquals("100", value("SELECT num FROM user_items WHERE item_id=31"));
		get("/items/exchange_result?item_id=10&item_num=1&before_love=190");
		assertEquals("5", value("SELECT ability_point2 FROM user_states"));
		get("/items/exchange_result?item_id=27&before_love=188");
		assertEquals("1", value("SELECT can_play FROM girls WHERE id='RR04'"));
		assertEquals("0", value("SELECT sell FROM items WHERE id=27"));
		get("/items/exchange_result?item_id=8&before_love=158");
		assertEquals("1", value("SELECT num FROM user_items WHERE item_id=8"));
		get("/items/exchange_result?item_id=4&girl_id=RR01&id=2&before_love=155");
		// Exchanging item 4 for RR01 alarm 2 puts that alarm's voice in the alarm list.
		assertTrue(get("/users/alarm_list?resource=1").contains("VOICE/RR01_ALARM_02.mp3"));

		db.executeSql("INSERT INTO user_albums (girl_id, step, buy_flag) VALUES ('RR01',4,0)");
		// The date album has an event image, so the note (item 3, 8 love) is offered.
		String note = get("/items/exchange_confirm?item_id=2&girl_id=RR01&step=4&layout=popup");
		assertTrue(note.contains("思い出ノート"));
		get("/items/exchange_result?item_id=3&girl_id=RR01&step=4&before_love=145");
		// Buying the note sets buy_flag for step 4 and takes love from 145 to 137.
		assertEquals("1", value("SELECT buy_flag FROM user_albums WHERE girl_id='RR01' AND step=4"));
		assertEquals(137, love());

		assertTrue(get("/items/item_bag").contains("好意の証 × 100"));
		// The bag shows the 100 of item 31. Using love offers all 137 as item_num, with one use
		// preset.
		assertTrue(get("/items/use_confirm?item_id=1&layout=popup").contains("/items/use_result?item_id=1&item_num=137&use_num=1"));
		// An item that can't be used is kept; a use count below one is one use, and one above
		// the held count uses what is held.
		get("/items/use_result?item_id=31&item_num=100&use_num=1&layout=popup");
		assertEquals("100", value("SELECT num FROM user_items WHERE item_id=31"));
		// Two of item 10 are added. The use_num of -3 counts as one use; the use_num of 3 with one
		// held uses that one. Each use adds 5, taking ability_point2 from 5 to 15.
		db.executeSql("INSERT INTO user_items (item_id, num) VALUES (10, 2)");
		get("/items/use_result?item_id=10&item_num=2&use_num=-3&layout=popup");
		get("/items/use_result?item_id=10&item_num=1&use_num=3&layout=popup");
		assertEquals("0", value("SELECT num FROM user_items WHERE item_id=10"));
		assertEquals("15", value("SELECT ability_point2 FROM user_states"));
	}

	// Love is taken only when the page's count is current, and counted for reporting.
	@Test
	public void exchangeDeductsLoveOnlyWhenCountIsCurrent() {
		get("/items/add?num=50");
		// A before_love of 49 doesn't match the 50 held, so the exchange is refused with a
		// redirect and nothing changes.
		assertEquals("Location:/girls?layout=live2D", get("/items/exchange_result?item_id=12&item_num=3&before_love=49"));
		assertEquals(50, love());
		get("/items/exchange_result?item_id=12&item_num=3&before_love=50");
		// With a matching count, three of item 12 cost 6 love, 2 each, and transactionCount counts
		// those 6.
		assertEquals(44, love());
		assertEquals("15", value("SELECT ability_point1 FROM user_states"));
		assertEquals(6, db.transactionCount);
		// A quantity below one, or beyond the love held, exchanges nothing.
		assertEquals("Location:/frames/close?layout=close", get("/items/exchange_result?item_id=12&item_num=-3&before_love=44"));
		assertEquals("Location:/frames/close?layout=close", get("/items/exchange_result?item_id=12&item_num=30&before_love=44"));
		assertEquals(44, love());
		assertEquals("15", value("SELECT ability_point1 FROM user_states"));
	}

	// Job 6
	@Test
	public void premiumGachaDrawCostsFifteenLove() {
		// Each of the twelve premium gacha pages shows its own number in its title.
		for (int n = 1; n <= 12; n++) {
			assertTrue(get("/gacha_premiums/gacha?gacha_no=" + n).contains("プレミアムガチャ " + n + "（"));
		}
		assertTrue(get("/gacha_premiums/gacha_select").contains("/gacha_premiums/gacha?gacha_no=12"));
		// With no love held, the confirm page refuses; once 20 love is added, it links to the
		// result.
		assertTrue(get("/gacha_premiums/gacha_confirm?gacha_no=2&love=1").contains("ラブが足りません"));

		get("/items/add?num=20");
		assertTrue(get("/gacha_premiums/gacha_confirm?gacha_no=2&love=1").contains("/gacha_premiums/gacha_result?gacha_no=2&love=1"));
		String result = get("/gacha_premiums/gacha_result?gacha_no=2&love=1");
		assertTrue(result.contains("201303_MG1_"));
		// One draw takes 15 love, from 20 to 5, counts 15 in transactionCount, stores result 1 for
		// gacha 2 and adds a prize album at step 501 or above.
		assertEquals(5, love());
		assertEquals(15, db.transactionCount);
		assertEquals("1", value("SELECT result FROM user_gachas WHERE gacha_no=2"));
		assertTrue(Integer.parseInt(value("SELECT max(step) FROM user_albums")) >= 501);

		// With less love than a draw costs, nothing is drawn or paid.
		assertEquals("Location:/gacha_premiums/gacha_confirm?gacha_no=3&love=1", get("/gacha_premiums/gacha_result?gacha_no=3&love=1"));
		assertEquals(5, love());
		assertEquals("0", value("SELECT result FROM user_gachas WHERE gacha_no=3"));
	}

	// Job 7
	@Test
	public void tutorialStoresNamesAndEnds() {
		// The form posts inputed=1. Names sent with it ask for confirmation, and write=1 stores
		// them with init_seq 1 and redirects to the named page.
		assertTrue(get("/tutorials/tuto01").contains("name=\"inputed\" value=\"1\""));
		assertTrue(get("/tutorials/tuto01?name=Ken&game_name=Yui&inputed=1").contains("この名前でよろしいですか"));
		assertEquals("Location:/tutorials/named", get("/tutorials/tuto01?name=Ken&game_name=Yui&write=1"));
		assertEquals("Ken,Yui,1", value("SELECT name || ',' || game_name || ',' || init_seq FROM users"));
		assertEquals("名前登録終了", get("/tutorials/named"));
		// tuto05 links to end, which raises init_seq to 100 and sends the game to the girls page.
		assertTrue(get("/tutorials/tuto05").contains("/tutorials/end"));
		assertEquals("Location:/girls/", get("/tutorials/end"));
		assertEquals("100", value("SELECT init_seq FROM users"));
	}

	// Job 8 and the redirect rule: a 302 is answered like a 303 (HomePhaseTest shows the main
	// view's handleUrl following it)
	@Test
	public void redirectsAreFollowed() throws Exception {
		// News links to help, /helps/helps redirects to its first page, a cancelled exchange
		// closes the frame, and a gacha result without love goes back to the selection.
		assertTrue(get("/news/news").contains("/helps/helps"));
		assertTrue(get("/pages/helps001").contains("ヘルプ"));
		assertEquals("Location:/pages/helps001", get("/helps/helps"));
		assertEquals("Location:/frames/close?layout=close", get("/items/exchange_result?cancel=1"));
		assertEquals("Location:/gacha_premiums/gacha_select", get("/gacha_premiums/gacha_result?gacha_no=1"));

		// A date out of its slot with a time-warp held and no stamina goes back to the girls list.
		db.executeSql("UPDATE user_girls SET step=4, impression=150, next_zone=1, next_week=" + (BaseController.getWeekday(0) + 1) % 7 + " WHERE girl_id='RR01'");
		db.executeSql("UPDATE user_states SET action_num=0, ability_point2=5");
		db.executeSql("INSERT INTO user_items (item_id, num) VALUES (8, 1)");
		assertEquals("Location:/girls/girls", get("/girls/script_view?girl_id=RR01"));
		// Holding a time-warp, its exchange page goes straight to the date.
		assertEquals("Location:/girls/script_view?timewarp=1&girl_id=RR01&layout=live2D", get("/items/exchange_confirm?item_id=8&girl_id=RR01"));
	}

	// Page templates: arithmetic and grouping, concatenation and .=, a quoted URL, isset and
	// empty in conditions, and a foreach header spaced inside its parentheses, run as
	// ElementTemplate runs a parsed template.
	@Test
	public void templateStatementsWorkAsInPhp() {
		// With a = 10 and b = 2, "$a - 1 + $b" runs left to right to 11, and "$a - ($b + 1) * 2"
		// does the parentheses first, giving 4. Two .= on an unset $s build "ab", and the // after
		// the quoted URL is a comment, not part of the string.
		JsonObject vars = new JsonObject("a,b,name", "10,2,Ken");
		vars.setValue("list", new JsonObject("0,1", "x,y"));
		JsonObject blocks = new JsonObject();
		// isset($none) is false, so "set" is left out. The second condition holds and gives "yes",
		// and the foreach prints x then y.
		for (Object b : new Object[] {statement("echo $a - 1 + $b;"), "|", statement("echo $a - ($b + 1) * 2;"), "|",
				statement("echo 'Hi,' . $name;"), "|", statement("$s .= 'a';"), statement("$s .= 'b';"), statement("echo $s;"), "|",
				statement("echo 'http://a.example/b'; // link"), "|",
				block("IF", "if (isset($none)):", "set"), block("IF", "if (!empty($name) && $a > 1):", "yes"), "|",
				block("FOREACH", "foreach ( $list as $item ):", statement("echo $item;"))}) {
			blocks.append(b);
		}
		assertEquals("11|4|Hi,Ken|ab|http://a.example/b|yes|xy", new TemplateInterpreter(db, vars).render(blocks));
	}

	/**
	 * A template node: BLOCK names its kind (IF, FOREACH, or empty for a plain statement), PHP
	 * holds its source line, and the appended values are its body, in order.
	 */
	private static JsonObject block(String type, String php, Object... body) {
		JsonObject block = new JsonObject();
		block.setValue("BLOCK", type);
		block.setValue("PHP", php);
		for (Object b : body) {
			block.append(b);
		}
		return block;
	}

	/**
	 * A statement is a block with an empty kind and no body.
	 */
	private static JsonObject statement(String php) {
		return block("", php);
	}

	// Job 9
	@Test
	public void saveImportAndRewardSql() throws Exception {
		// Rows of each table sit under an index key and then the model name. The escaped game name
		// and its escaped slash are stored unescaped.
		db.importSaveData("{\"User\":{\"id\":\"77\",\"name\":\"Imp\",\"game_name\":\"\\u30dd\\u30fc\\u30c8\\/2\",\"init_seq\":\"100\"},"
				+ "\"UserState\":{\"UserState\":{\"home_girl_id\":\"RR03\",\"ability_point1\":\"12\"}},"
				+ "\"UserGirl\":{\"0\":{\"UserGirl\":{\"girl_id\":\"RR02\",\"step\":\"3\",\"impression\":\"120\"}}},"
				+ "\"UserAlbum\":{\"0\":{\"UserAlbum\":{\"girl_id\":\"RR02\",\"step\":\"1\",\"buy_flag\":\"1\"}}},"
				+ "\"UserItem\":{\"0\":{\"UserItem\":{\"item_id\":\"1\",\"num\":\"33\"}}},"
				+ "\"UserOption\":{\"0\":{\"UserOption\":{\"category\":\"0\",\"girl_id\":\"RR02\",\"option_id\":\"2\"}}}}");
		JSONObject user = json("/users/users");
		assertEquals("Imp", user.getJSONObject("User").getString("name"));
		assertEquals("ポート/2", value("SELECT game_name FROM users"));
		assertEquals("100", user.getJSONObject("User").getString("init_seq"));
		assertEquals("RR03", user.getJSONObject("UserState").getString("home_girl_id"));
		// The save sets no action_num, yet the user state reads 8 after the import.
		assertEquals("8", user.getJSONObject("UserState").getString("action_num"));
		assertEquals("3", value("SELECT step FROM user_girls WHERE girl_id='RR02'"));
		// Bought album step 1 shows its replay link, the option row gives RR02's alarm 2, and love
		// is the save's 33.
		assertTrue(get("/albums/albums?girl_id=RR02").contains("girl_id=RR02.replay.1"));
		assertTrue(get("/users/alarm_list?resource=1").contains("VOICE/RR02_ALARM_02.mp3"));
		assertEquals(33, love());

		// A direct change to item 1 is seen by /items/add with num 0, which adds nothing and
		// returns 38.
		db.executeSql("UPDATE user_items SET num=num+5 WHERE item_id=1");
		assertEquals("38", json("/items/add?num=0").getJSONObject("UserItem").getString("num"));
	}
}
