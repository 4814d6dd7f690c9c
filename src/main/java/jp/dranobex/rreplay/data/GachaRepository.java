/*
 * Holds the draw tables for each gacha number and records a user's draw results. getGachaConfig
 * turns the hard-coded table for a number into a JsonObject. parseGachas tags each entry with its
 * key and publishes the entry map through the shared AppController as the "gachas" param, and
 * selectGacha draws one entry from that map. applyLot writes album rows and updates the user's
 * gacha row from a LotInfo entry, getOrCreateGachaNo makes sure that row exists, and
 * getGachaEvents joins album rows with events for one config's entries. parseGachas writes the
 * shared param on every call, so both selectGacha and getGachaEvents replace whatever "gachas"
 * held before.
 */
package jp.dranobex.rreplay.data;

public final class GachaRepository extends BaseController {
	/**
	 * The controller whose context is handed to BaseController; parsed entry maps are published
	 * through it with putParam.
	 */
	private AppController storage;
	
	public GachaRepository(AppController storage) {
		super(storage.context);
		this.storage = storage;
	}
	
	// ガチャ設定
	public static JsonObject getGachaConfig(int gacha_no) {
		// Numbers outside 1 to 12 match no case, so config keeps its initial value, and that text
		// is what reaches putParsed.
		String config = "";
		
		switch (gacha_no) {
		case 1:
			// Each table holds a setting block with script_step_min and script_step_max, plus a
			// gachas map. Each gachas entry lists girl_id values, a cg flag, a step and a
			// script_name. Here the four cg entries share step 127 and the rest spread over 128 to
			// 130, which is the setting range.
			config = "{'setting':{'script_step_min':127,'script_step_max':130},'gachas':{'01':{'girl_id':['RR01'],'cg':true,'step':127,'script_name':'RR_GACHA1_01'},'02':{'girl_id':['RR02'],'cg':true,'step':127,'script_name':'RR_GACHA1_02'},'03':{'girl_id':['RR03'],'cg':true,'step':127,'script_name':'RR_GACHA1_03'},'04':{'girl_id':['RR04'],'cg':true,'step':127,'script_name':'RR_GACHA1_04'},'05':{'girl_id':['RR01'],'cg':false,'step':128,'script_name':'RR_GACHA1_05'},'06':{'girl_id':['RR01'],'cg':false,'step':129,'script_name':'RR_GACHA1_06'},'07':{'girl_id':['RR01'],'cg':false,'step':130,'script_name':'RR_GACHA1_07'},'08':{'girl_id':['RR02'],'cg':false,'step':128,'script_name':'RR_GACHA1_08'},'09':{'girl_id':['RR02'],'cg':false,'step':129,'script_name':'RR_GACHA1_09'},'10':{'girl_id':['RR02'],'cg':false,'step':130,'script_name':'RR_GACHA1_10'},'11':{'girl_id':['RR03'],'cg':false,'step':128,'script_name':'RR_GACHA1_11'},'12':{'girl_id':['RR03'],'cg':false,'step':129,'script_name':'RR_GACHA1_12'},'13':{'girl_id':['RR03'],'cg':false,'step':130,'script_name':'RR_GACHA1_13'},'14':{'girl_id':['RR04'],'cg':false,'step':128,'script_name':'RR_GACHA1_14'},'15':{'girl_id':['RR04'],'cg':false,'step':129,'script_name':'RR_GACHA1_15'},'16':{'girl_id':['RR04'],'cg':false,'step':130,'script_name':'RR_GACHA1_16'}}}";
			break;
        case 2:
        	// Entries 01 and 02 of this table name two girls each, and applyLot and getGachaEvents
        	// handle such entries differently.
        	config = "{'setting':{'script_step_min':501,'script_step_max':504},'gachas':{'01':{'girl_id':['RR01','RR03'],'cg':true,'step':501,'script_name':'201303_MG1_1_01'},'02':{'girl_id':['RR02','RR04'],'cg':true,'step':501,'script_name':'201303_MG1_1_02'},'03':{'girl_id':['RR04'],'cg':true,'step':502,'script_name':'201303_MG1_1_03'},'04':{'girl_id':['RR01'],'cg':false,'step':503,'script_name':'201303_MG1_2_01'},'05':{'girl_id':['RR02'],'cg':false,'step':503,'script_name':'201303_MG1_2_02'},'06':{'girl_id':['RR03'],'cg':false,'step':503,'script_name':'201303_MG1_2_03'},'07':{'girl_id':['RR04'],'cg':false,'step':503,'script_name':'201303_MG1_2_04'},'08':{'girl_id':['RR03'],'cg':false,'step':504,'script_name':'201303_MG1_2_05'}}}";
            break;
        case 3:
        	config = "{'setting':{'script_step_min':502,'script_step_max':505},'gachas':{'01':{'girl_id':['RR01'],'cg':true,'step':502,'script_name':'201303_MG2_1_01'},'02':{'girl_id':['RR02'],'cg':true,'step':502,'script_name':'201303_MG2_1_02'},'03':{'girl_id':['RR03'],'cg':true,'step':502,'script_name':'201303_MG2_1_03'},'04':{'girl_id':['RR01'],'cg':false,'step':505,'script_name':'201303_MG2_2_01'},'5':{'girl_id':['RR02'],'cg':false,'step':505,'script_name':'201303_MG2_2_02'},'6':{'girl_id':['RR03'],'cg':false,'step':505,'script_name':'201303_MG2_2_03'},'7':{'girl_id':['RR01'],'cg':false,'step':504,'script_name':'201303_MG2_2_04'},'8':{'girl_id':['RR02'],'cg':false,'step':504,'script_name':'201303_MG2_2_05'}}}";
        	break;
		case 4:
			config = "{'setting':{'script_step_min':511,'script_step_max':518},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':511,'script_name':'201304_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':512,'script_name':'201304_MG1_1_02'},'03':{'girl_id':['RR03'],'cg':true,'step':513,'script_name':'201304_MG1_1_03'},'04':{'girl_id':['RR01'],'cg':false,'step':514,'script_name':'201304_MG1_2_01'},'5':{'girl_id':['RR02'],'cg':false,'step':515,'script_name':'201304_MG1_2_02'},'6':{'girl_id':['RR03'],'cg':false,'step':516,'script_name':'201304_MG1_2_03'},'7':{'girl_id':['RR05'],'cg':false,'step':517,'script_name':'201304_MG1_2_04'},'8':{'girl_id':['RR02'],'cg':false,'step':518,'script_name':'201304_MG1_2_05'}}}";
			break;
        case 5:
        	config = "{'setting':{'script_step_min':521,'script_step_max':528},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':521,'script_name':'201304_MG2_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':522,'script_name':'201304_MG2_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':523,'script_name':'201304_MG2_1_03'},'04':{'girl_id':['RR01'],'cg':false,'step':524,'script_name':'201304_MG2_2_01'},'5':{'girl_id':['RR02'],'cg':false,'step':525,'script_name':'201304_MG2_2_02'},'6':{'girl_id':['RR03'],'cg':false,'step':526,'script_name':'201304_MG2_2_03'},'7':{'girl_id':['RR05'],'cg':false,'step':527,'script_name':'201304_MG2_2_04'},'8':{'girl_id':['RR03'],'cg':false,'step':528,'script_name':'201304_MG2_2_05'}}}";
            break;
        case 6:
        	config = "{'setting':{'script_step_min':529,'script_step_max':538},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':529,'script_name':'201305_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':530,'script_name':'201305_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':531,'script_name':'201305_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':532,'script_name':'201305_MG1_1_04'},'5':{'girl_id':['RR05'],'cg':false,'step':533,'script_name':'201305_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':534,'script_name':'201305_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':535,'script_name':'201305_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':536,'script_name':'201305_MG1_2_04'},'09':{'girl_id':['RR02'],'cg':false,'step':537,'script_name':'201305_MG1_2_05'},'10':{'girl_id':['RR03'],'cg':false,'step':538,'script_name':'201305_MG1_2_06'}}}";
            break;
        case 7:
        	config = "{'setting':{'script_step_min':541,'script_step_max':546},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':541,'script_name':'201305_MG2_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':542,'script_name':'201305_MG2_1_02'},'03':{'girl_id':['RR05'],'cg':false,'step':543,'script_name':'201305_MG2_2_01'},'04':{'girl_id':['RR01'],'cg':false,'step':544,'script_name':'201305_MG2_2_02'},'5':{'girl_id':['RR02'],'cg':false,'step':545,'script_name':'201305_MG2_2_03'},'6':{'girl_id':['RR03'],'cg':false,'step':546,'script_name':'201305_MG2_2_04'}}}";
            break;
        case 8:
        	config = "{'setting':{'script_step_min':551,'script_step_max':562},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':551,'script_name':'201306_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':552,'script_name':'201306_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':553,'script_name':'201306_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':554,'script_name':'201306_MG1_1_04'},'5':{'girl_id':['RR05'],'cg':false,'step':555,'script_name':'201306_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':556,'script_name':'201306_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':557,'script_name':'201306_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':558,'script_name':'201306_MG1_2_04'},'09':{'girl_id':['RR05'],'cg':false,'step':559,'script_name':'201306_MG1_2_05'},'10':{'girl_id':['RR01'],'cg':false,'step':560,'script_name':'201306_MG1_2_06'},'11':{'girl_id':['RR02'],'cg':false,'step':561,'script_name':'201306_MG1_2_07'},'12':{'girl_id':['RR03'],'cg':false,'step':562,'script_name':'201306_MG1_2_08'}}}";
            break;
        case 9:
        	config = "{'setting':{'script_step_min':571,'script_step_max':582},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':571,'script_name':'201307_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':572,'script_name':'201307_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':573,'script_name':'201307_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':574,'script_name':'201307_MG1_1_04'},'5':{'girl_id':['RR05'],'cg':false,'step':575,'script_name':'201307_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':576,'script_name':'201307_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':577,'script_name':'201307_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':578,'script_name':'201307_MG1_2_04'},'09':{'girl_id':['RR05'],'cg':false,'step':579,'script_name':'201307_MG1_2_05'},'10':{'girl_id':['RR01'],'cg':false,'step':580,'script_name':'201307_MG1_2_06'},'11':{'girl_id':['RR02'],'cg':false,'step':581,'script_name':'201307_MG1_2_07'},'12':{'girl_id':['RR03'],'cg':false,'step':582,'script_name':'201307_MG1_2_08'}}}";
            break;
        case 10:
        	config = "{'setting':{'script_step_min':590,'script_step_max':592},'gachas':{'01':{'girl_id':['RR05'],'cg':true,'step':590,'script_name':'201308_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':590,'script_name':'201308_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':590,'script_name':'201308_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':590,'script_name':'201308_MG1_1_04'},'5':{'girl_id':['RR05'],'cg':false,'step':591,'script_name':'201308_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':591,'script_name':'201308_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':591,'script_name':'201308_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':591,'script_name':'201308_MG1_2_04'},'09':{'girl_id':['RR05'],'cg':false,'step':592,'script_name':'201308_MG1_2_05'},'10':{'girl_id':['RR01'],'cg':false,'step':592,'script_name':'201308_MG1_2_06'},'11':{'girl_id':['RR02'],'cg':false,'step':592,'script_name':'201308_MG1_2_07'},'12':{'girl_id':['RR03'],'cg':false,'step':592,'script_name':'201308_MG1_2_08'}}}";
            break;
        case 11:
        	config = "{'setting':{'script_step_min':593,'script_step_max':595},'gachas':{'01':{'girl_id':['RR06'],'cg':true,'step':593,'script_name':'201309_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':593,'script_name':'201309_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':593,'script_name':'201309_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':593,'script_name':'201309_MG1_1_04'},'5':{'girl_id':['RR06'],'cg':false,'step':594,'script_name':'201309_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':594,'script_name':'201309_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':594,'script_name':'201309_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':594,'script_name':'201309_MG1_2_04'},'09':{'girl_id':['RR06'],'cg':false,'step':595,'script_name':'201309_MG1_2_05'},'10':{'girl_id':['RR01'],'cg':false,'step':595,'script_name':'201309_MG1_2_06'},'11':{'girl_id':['RR02'],'cg':false,'step':595,'script_name':'201309_MG1_2_07'},'12':{'girl_id':['RR03'],'cg':false,'step':595,'script_name':'201309_MG1_2_08'}}}";
            break;
        case 12:
        	config = "{'setting':{'script_step_min':596,'script_step_max':598},'gachas':{'01':{'girl_id':['RR06'],'cg':true,'step':596,'script_name':'201310_MG1_1_01'},'02':{'girl_id':['RR01'],'cg':true,'step':596,'script_name':'201310_MG1_1_02'},'03':{'girl_id':['RR02'],'cg':true,'step':596,'script_name':'201310_MG1_1_03'},'04':{'girl_id':['RR03'],'cg':true,'step':596,'script_name':'201310_MG1_1_04'},'5':{'girl_id':['RR06'],'cg':false,'step':597,'script_name':'201310_MG1_2_01'},'6':{'girl_id':['RR01'],'cg':false,'step':597,'script_name':'201310_MG1_2_02'},'7':{'girl_id':['RR02'],'cg':false,'step':597,'script_name':'201310_MG1_2_03'},'8':{'girl_id':['RR03'],'cg':false,'step':597,'script_name':'201310_MG1_2_04'},'09':{'girl_id':['RR06'],'cg':false,'step':598,'script_name':'201310_MG1_2_05'},'10':{'girl_id':['RR01'],'cg':false,'step':598,'script_name':'201310_MG1_2_06'},'11':{'girl_id':['RR02'],'cg':false,'step':598,'script_name':'201310_MG1_2_07'},'12':{'girl_id':['RR03'],'cg':false,'step':598,'script_name':'201310_MG1_2_08'}}}";
            break;
		}
		
		JsonObject result = new JsonObject();
		// The text is parsed under a temporary "root" key and read back, so the caller gets the
		// parsed object itself rather than a wrapper around it.
		result.putParsed("root", config);
		return result.getObject("root");
	}
	
	// ガチャの設定を登録
	public final JsonObject parseGachas(JsonObject gacha_config) {
		// ガチャグループ
		JsonObject gachas = gacha_config.getObject("gachas");
		// Each entry gets its own map key copied into a "key" field, so an entry handed out alone
		// (as selectGacha does) still says which slot it came from; this changes gacha_config in
		// place.
		for (String key : gachas.keySet()) {
			gachas.getObject(key).setValue("key", key);
		}

		// 全パラメータに登録
		storage.putParam("gachas", gachas);
		return gachas;
	}
	
	// あたったガチャを返す
	public final JsonObject selectGacha(JsonObject gacha_config) {
		// ガチャ用配列取得
		JsonObject gachas = parseGachas(gacha_config);
		// The returned entry is whatever gachas holds under the key randomKey gives back.
		String key = randomKey(gachas);
		// The returned entry carries the "key" field added by parseGachas, naming the slot that
		// was drawn.
		return gachas.getObject(key);
	}
	
	// ロット当選時の処理
	// param:
	//  UserGacha: normal_seq など
	//  LotInfo: girl_id, step, cg, script_name
	public final void applyLot(JsonObject param) {
		// LotInfo is expected to have the shape of one gachas entry, such as selectGacha returns;
		// girl_id is read as an object and walked by key.
		JsonObject girl_id = param.getObject("LotInfo").getObject("girl_id");
		int step           = param.getNestedInt("LotInfo", "step");
		String cg          = param.getNestedString("LotInfo", "cg");
		String script_name = param.getNestedString("LotInfo", "script_name");
		
		// Set album data
		String girl = "";
		// For each girl in the entry, an album row for that girl and step is looked up and
		// inserted only when none exists, so repeating a lot never duplicates rows. For entry 01
		// of config 2 (girls RR01 and RR03, step 501), two lookups run, and girl ends up holding
		// whichever girl the loop visits last; that value later becomes last_girl_id.
		for (String key : girl_id.keySet()) {
			girl = girl_id.getString(key);
			JsonObject album = getUserAlbumTable().findOne("user_albums.girl_id=" + quote(girl) 
                    + ";user_albums.step=" + Integer.toString(step));
			
			// When no row is found, the blank object returned by findOne is filled with girl_id,
			// step and buy_flag 1, and is inserted as the new row.
			if (isBlank(album)) {
                album.setValue("girl_id", girl);
                album.setValue("step", step);
                album.setValue("buy_flag", 1);
                getUserAlbumTable().insertRow(album);
			}
		}
		
		int tmp_normal_seq;
		// cg is read as a string. A blank value means a normal draw, and normal_seq counts up, for
		// example from 3 to 4. Otherwise it is a cg draw: its script is kept in last_cg_script and
		// the counter restarts at 0.
		if (isBlank(cg)) {
			// normal_seq を1進める
			tmp_normal_seq = param.getNestedInt("UserGacha", "normal_seq");
			tmp_normal_seq += 1;
			param.putNested("UserGacha", "normal_seq", tmp_normal_seq);
			
		} else {
			// last_cg_script にScriptNameをいれて normal_seq は0に
			param.putNested("UserGacha", "last_cg_script", script_name);
			// Resetting here means normal_seq counts normal draws since the last cg draw.
			param.putNested("UserGacha", "normal_seq", 0);
		}
		
		// 女の子idをいれる
		param.putNested("UserGacha", "last_girl_id", girl);
		
		// スクリプト名
		param.putNested("UserGacha", "last_script", script_name);
		// ロット成功
		param.putNested("UserGacha", "result", 1);
		
		// Only the listed columns are written, taken from param's UserGacha values. ticket_num and
		// love_num are in the list but not set here, so they are written with whatever values
		// param already carried. The empty condition argument leaves row selection to updateWhere.
		getUserGachaTable().updateWhere(param, "", "last_cg_script,normal_seq,last_script,"
                + "result,last_girl_id,ticket_num,love_num");
	}

	// ガチャのステータスを取得する
	// なければ新規作成して返す
	public final JsonObject getOrCreateGachaNo(int gacha_no) {
		// Looks the row up by gacha_no; a blank result means this number has no row yet.
		JsonObject result = getUserGachaTable().findById("gacha_no", gacha_no);
		
		if (isBlank(result)) {
			// When no row exists, a row holding only gacha_no (as a string) is inserted and then
			// read back. The caller therefore receives the row as findById returns it, not the
			// bare insert object.
			getUserGachaTable().insertRow(new JsonObject("gacha_no", Integer.toString(gacha_no)));  
			result = getUserGachaTable().findById("gacha_no", gacha_no);
		}
		
		return result;
	}
	
	// 開封済みのイベントを取得する
	public final JsonObject getGachaEvents(int gacha_no) {
		JsonObject gacha_config = getGachaConfig(gacha_no);
		// Listing events also goes through parseGachas, so it replaces the shared "gachas" param
		// as a side effect.
		JsonObject gachas  = parseGachas(gacha_config);
		JsonObject user_albums_conditions = new JsonObject();
		for (String key : gachas.keySet()) {
			JsonObject gacha = gachas.getObject(key);
			// One clause per entry matches its step and the girl stored under key "0" of its
			// girl_id. For entry 01 of config 1, this gives " (user_albums.step=127 AND
			// user_albums.girl_id=", then quote's output for RR01, then ") ". An entry naming two
			// girls contributes only that one.
			user_albums_conditions.append(" (user_albums.step=" + gacha.getInt("step") 
					+ " AND user_albums.girl_id=" + quote(gacha.getNestedString("girl_id", "0")) 
					+ ") ");
		}
		
		// The clauses are joined with OR, so an album row matching any entry is selected. The
		// ";joins;events;" suffix asks the table to join events on matching girl_id and step.
		JsonObject getAlbumListEvents = getUserAlbumTable().findAll(
				joinValues(" OR ", user_albums_conditions) 
				+ ";joins;events;events.girl_id=user_albums.girl_id AND events.step=user_albums.step");
		
		JsonObject result = new JsonObject();
		for (String key : getAlbumListEvents.keySet()) {
			JsonObject event = getAlbumListEvents.getObject(key);
			// Results are keyed by the joined event's script_name; when two rows share a
			// script_name, only the later one is kept.
			result.setValue(event.getNestedString("Event", "script_name"), event);
		}
		
		return result;
	}
}
