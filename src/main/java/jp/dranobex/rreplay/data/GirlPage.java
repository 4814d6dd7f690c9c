/*
 * Serves the girl screens. tap_list returns a girl's tap voices and, on request, tap rectangles.
 * girls returns the girl list with the user's state. script_view and script_redirect build a talk
 * script through handleScriptRequest. script_result applies a finished script. live2d_info returns
 * a costume's model files through loadLive2dInfo. Both helpers reply through renderOk or setBody.
 * The replay and event script paths store their script with result 0, and script_result later
 * reads the user script row and applies it only when result is 0. Any action that sets no location
 * renders the view named after the action.
 */
package jp.dranobex.rreplay.data;

import java.util.Set;

public final class GirlPage extends AppController {
    // Column names of the tap area rows below
    private static String columns = "place,sx,sy,dx,dy";

    /**
     * Tap rectangles for each girl. Each row is a place name followed by the start and end
     * corners, in the column order above. Rows may overlap: RR01's ETC box, 470 to 840 by 510 to
     * 1110, holds its HAND and BODY boxes and the lower part of HEAD.
     */
    private static String[] areasRr01 = new String[] {
            "HEAD,520,230,790,510", "HAND,470,550,840,830",
            "BODY,470,830,840,980", "ETC,470,510,840,1110"};
    private static String[] areasRr02 =  new String[]
            {"HEAD,520,210,790,500", "HAND,480,530,620,870",
                    "HAND,710,530,840,790", "HAND,620,790,840,1110",
                    "BODY,480,870,620,990", "ETC,480,500,840,1110"};
    private static String[] areasRr03 = new String[]
            {"HEAD,500,240,790,500", "HAND,560,500,760,870",
                    "HAND,480,600,840,850", "BODY,480,850,840,980",
                    "ETC,480,500,840,1110"};
    private static String[] areasRr04 = new String[]
            {"HEAD,520,260,740,520", "HAND,430,550,610,870",
                    "HAND,730,550,820,1000", "BODY,430,870,730,1000",
                    "BODY,610,740,730,870", "ETC,430,520,840,1130"};
    /**
     * Holds the same rows as areasRr01.
     */
    private static String[] areasRr05 = new String[]
            {"HEAD,520,230,790,510", "HAND,470,550,840,830",
                    "BODY,470,830,840,980", "ETC,470,510,840,1110"};
    /**
     * Holds the same rows as areasRr02.
     */
    private static String[] areasRr06 = new String[]
            {"HEAD,520,210,790,500", "HAND,480,530,620,870",
                    "HAND,710,530,840,790", "HAND,620,790,840,1110",
                    "BODY,480,870,620,990", "ETC,480,500,840,1110"};

    /**
     * Builds the Title images for each script branch from a row that carries UserScript and Girl
     * fields.
     */
    private TapRepository tapHelper = new TapRepository(this);

    public GirlPage(DbHelper paramDbHelper, String paramString) {
        super(paramDbHelper, paramString);
    }

    /**
     * Replies with the model files of one girl and costume. A missing girl or costume gives an
     * EResult status through renderResult. Otherwise each costume column starting with "file" is
     * replaced by a file entry. With a resource parameter, only the array of those entries is
     * sent; without it, the whole costume row is sent, and its file columns now hold the entries.
     */
    private void loadLive2dInfo() {
        String girlId = getParam("girl_id");
        String costumeId = getStringParam("costume_id", "S1");
        JsonObject result = new JsonObject();

        if (isBlank(girlId)) {
            result.setValue("EResult", new JsonObject("status", "no girl_id"));
            renderResult(result, false);
            return;
        }

        if (isBlank(costumeId)) {
            result.setValue("EResult", new JsonObject("status", "no costume_id"));
            renderResult(result, false);
            return;
        }

        JsonObject girlCostume = getGirlCostumeTable().findOne("girl_id=" + quote(girlId) + ";costume_id=" + quote(costumeId));
        JsonObject costumeInfo = girlCostume.getObject("GirlCostume");
        // The three 1024 texture columns are dropped before the loop, so they are neither turned
        // into entries nor sent.
        costumeInfo.remove("file_tex0_1024");
        costumeInfo.remove("file_tex1_1024");
        costumeInfo.remove("file_tex2_1024");

        for (String key : (Set<String>) costumeInfo.keySet()) {
            if (key.startsWith("file")) {
                JsonObject assetFile = buildFileEntry(costumeInfo.getString(key), "");
                assetFile.setValue("type", "LIVE2D");
                costumeInfo.setValue(key, assetFile);
                // The same entry object goes into the costume row and into the resource array, so
                // both replies describe the files identically.
                result.append(assetFile);
            }
        }

        // Any non-empty resource parameter switches the reply to the bare array.
        if (getParam("resource").length() > 0) {
            result.markAsArray();
            setBody(result);
            return;
        }

        renderOk(girlCostume);
    }

    /**
     * Builds the Script name and jump URL and the Title images for a talk screen, then puts them
     * in the info param and renders them. The girl_id parameter has the form girl.type.scene. A
     * replay type replays a bought album step, an event type plays a named event, and any other
     * type plays the girl's current script.
     */
    private void handleScriptRequest() {
        JsonObject scriptInfo;
        String girlId;
        JsonObject scriptRow;

        scriptInfo = new JsonObject();
        // For example, "RR02.replay.3" gives girl RR02, type replay and scene 3. A bare "RR02"
        // leaves the type empty and sets the scene to "0".
        JsonObject param = splitToJson("\\.", getStringParam("girl_id", ""));
        girlId = param.getString("0");
        String scriptType = "";
        String sceneId = "";

        if (!isBlank(param.getString("1"))) {
            scriptType = param.getString("1");
        }
        if (!isBlank(param.getString("2"))) {
            sceneId = param.getString("2");
        } else {
            sceneId = "0";
        }

        if (scriptType.equals("replay")) {
            String scriptName;
            String part;

            if (isBlank(sceneId)) {
                sceneId = "0";
            }
            // Only album steps the user has bought (buy_flag=1) match. The row is joined to its
            // event to get the script name and part.
            JsonObject girlEvent = getUserAlbumTable().findOne("user_albums.girl_id=" + quote(girlId) + ";user_albums.step=" + parseIntOrZero(sceneId) + ";buy_flag=1;" + joinsAlbumEvents);
            scriptName = girlEvent.getNestedString("Event", "script_name");
            part = girlEvent.getNestedString("Event", "part");
            // These lines give the event row the same UserScript and Girl fields that a girl row
            // carries in the default branch, so buildTalkImages gets the same shape either way.
            girlEvent.putNested("UserScript", "script_name", scriptName);
            girlEvent.putNested("UserScript", "part", part);
            girlEvent.putNested("Girl", "id", girlId);

            scriptInfo.putNested("Script", "script_name", scriptName);
            // After a replay, the user returns to page 1 of that girl's album.
            scriptInfo.putNested("Script", "jump_url", "/albums/?girl_id=" + girlId + "&page=1");
            scriptInfo.setValue("Title", this.tapHelper.buildTalkImages(girlEvent));

            // Stores the script with result 0, which is the value script_result requires before
            // applying it.
            getUserScriptTable().update(new JsonObject("girl_id,part,script_name,result", girlId + "," + part + "," + scriptName + ",0"));
        } else if (scriptType.equals("event")) {
            JsonObject userScript;
            scriptInfo = new JsonObject();
            // The event scene is split on dashes into name, type and subtype. For example,
            // "name-gacharep-3" keeps the name "name" and jumps to gacha 3.
            JsonObject eventParam = splitToJson("-", sceneId);
            String eventName = eventParam.getStringByIndex(0);
            String eventType = eventParam.getStringByIndex(1);
            String eventSubType = eventParam.getStringByIndex(2);
            String eventPart = "EVENT";
            String jumpUrl = "";

            // The type picks the part and the jump URL. santa and rr04intro also replace the event
            // name, and an unknown type blanks the name.
            if (eventType.equals("birthday")) {
                eventPart = "BIRTHDAY";
                jumpUrl = "/tickets/birthday?girl_id=" + girlId;
            } else if (eventType.equals("santa")) {
                eventName = girlId + "S_D_SANTA";
                eventPart = "DATE";
                jumpUrl = "/campaigns/serial_input?code=1";
            } else if (eventType.equals("rr04intro")) {
                eventName = "RR04S_OP";
                eventPart = "INTRO";
                jumpUrl = "/pages/20121226_miyako_start?";
            } else if (eventType.equals("gacharep")) {
                eventPart = "EVENT";
                jumpUrl = "/gacha_premiums/gacha?gacha_no=" + eventSubType;
            } else if (eventType.equals("lastgm")) {
                eventPart = "EVENT";
                jumpUrl = "/pages/renai_lastnewgame_top?";
            } else if (eventType.equals("lastgm02")) {
                eventPart = "EVENT";
                jumpUrl = "/pages/renai_last_select?";
            } else if (eventType.equals("lastgm03")) {
                eventPart = "EVENT";
                jumpUrl = "/pages/renai_last_select02?";
            } else if (eventType.equals("debug")) {
                eventPart = "EVENT";
                jumpUrl = "/news/news?";
            } else {
                eventName = "";
            }

            getUserScriptTable().update(new JsonObject("girl_id,part,script_name,result", girlId + "," + eventPart + "," + eventName + ",0"));

            userScript = new JsonObject();
            getUserScriptTable().saveByKey("", userScript);
            // A fresh object with only the script name, part and girl id is what buildTalkImages
            // receives for events.
            userScript = new JsonObject();
            userScript.putNested("UserScript", "script_name", eventName);
            userScript.putNested("UserScript", "part", eventPart);
            userScript.putNested("Girl", "id", girlId);

            scriptInfo.putNested("Script", "script_name", eventName);
            scriptInfo.putNested("Script", "jump_url", jumpUrl);
            scriptInfo.setValue("Title", this.tapHelper.buildTalkImages(userScript));
        } else {
            scriptInfo = new JsonObject();
            // With no girl given, the default branch plays RR01.
            if (isBlank(girlId)) {
                girlId = "RR01";
            }

            JsonObject girlInfo = this.stateService.findGirl(girlId);
            // Runs before the can_play and time_skip fields of girlInfo are read below.
            this.stateService.updateClearState(girlInfo);

            // A girl who cannot be played gets her id plus "S_KAIHI" as the script, and a jump to
            // the lower-cased result page. For example, RR03 gives RR03S_KAIHI and
            // /girls/rr03s_kaihi_result?nc=1, with fixed title images.
            if (isEqual(girlInfo.getNestedInt("Girl", "can_play"), 0)) {
                String girlLower = girlId.toLowerCase();
                scriptInfo.putNested("Script", "script_name", girlId + "S_KAIHI");
                scriptInfo.putNested("Script", "jump_url", "/girls/" + girlLower + "s_kaihi_result?nc=1");

                scriptRow = new JsonObject();
                scriptRow.setValue("bg_img", "talk_system_bg01.jpg");
                scriptRow.setValue("girl_img", "talk_" + girlId + "a.png");
                scriptRow.setValue("telop_img", "talk_system_telop03c.png");

                scriptInfo.setValue("Title", scriptRow);
            } else if (!isBlank(girlInfo.getNestedString("State", "time_skip")) && this.userState.getNestedInt("UserState", "action_num") <= 0) {
                scriptInfo = null;
            } else {
                // Otherwise the girl's own UserScript row is saved and she becomes the home girl.
                // The state update writes only the home_girl_id column.
                scriptRow = girlInfo.getObject("UserScript");
                getUserScriptTable().saveByKey("", scriptRow);

                scriptInfo.putNested("Script", "script_name", girlInfo.getNestedString("UserScript", "script_name"));
                scriptInfo.putNested("Script", "jump_url", "/girls/script_result/?girl_id=" + girlId);
                scriptInfo.setValue("Title", this.tapHelper.buildTalkImages(girlInfo));

                this.userState.putNested("UserState", "home_girl_id", girlId);
                getUserStateTable().updateWhere(this.userState, "", "home_girl_id");
            }
        }

        // A null or blank info sends the user to the girl list with status 302.
        if (isBlank(scriptInfo)) {
            redirectWithStatus("/girls/girls", 302);
        }

        putParam("info", scriptInfo);
        renderOk(scriptInfo);
    }

    @Override
    public final String handleRequest() {
        String actionName = this.settings.getString("/action");

        if (actionName.equals("tap_list")) {
            String tapGirlId = getParam("girl_id");
            // The literal text "(null)" is treated as no girl, and the tap list is skipped.
            if (!tapGirlId.equals("(null)")) {
                String stepValue;
                JsonObject tapData;
                stepValue = getParam("step");
                // With no step given, the tap step comes from the girl's current event.
                if (stepValue.length() == 0) {
                    stepValue = getUserGirlTable().findOne("user_girls.girl_id=" + quote(tapGirlId) + ";" + joinsGirlEvents).getNestedString("Event", "tap");
                }

                tapData = getGirlTapTable().findAll("girl_id=" + quote(tapGirlId) + ";step=" + parseIntOrZero(stepValue));
                // A girl and step with no taps fall back to RR01's step 0 taps.
                if (isBlank(tapData)) {
                    tapData = getGirlTapTable().findAll("girl_id='RR01';step=0");
                }

                JsonObject areaStep = new JsonObject();

                // Each tap's voice name becomes an mp3 file entry of type V. The entry is written
                // back into the tap row and also collected in areaStep for the resource reply.
                for (String str1 : (Set<String>) tapData.keySet()) {
                    JsonObject tapRow = tapData.getObject(str1);
                    JsonObject voiceFile = buildFileEntry(tapRow.getNestedString("GirlTap", "file_voice"), ".mp3");
                    voiceFile.setValue("type", "V");
                    tapRow.putNested("GirlTap", "file_voice", voiceFile);
                    areaStep.append(voiceFile);
                }

                // The area parameter adds an Area array to the tap data. Girl ids other than RR01
                // to RR06 get an empty array.
                if (!isBlank(getParam("area"))) {
                    String[] areaData = new String[0];
                    if (tapGirlId.equals("RR01")) {
                        areaData = areasRr01;
                    }
                    if (tapGirlId.equals("RR02")) {
                        areaData = areasRr02;
                    }
                    if (tapGirlId.equals("RR03")) {
                        areaData = areasRr03;
                    }
                    if (tapGirlId.equals("RR04")) {
                        areaData = areasRr04;
                    }
                    if (tapGirlId.equals("RR05")) {
                        areaData = areasRr05;
                    }
                    if (tapGirlId.equals("RR06")) {
                        areaData = areasRr06;
                    }

                    JsonObject areaInfo = new JsonObject();
                    for (int k = 0; k < areaData.length; k++) {
                        // Each row becomes one object, with the column names paired to that row's
                        // values.
                        areaInfo.append(new JsonObject(columns, areaData[k]));
                    }
                    areaInfo.markAsArray();
                    tapData.setValue("Area", areaInfo);
                }

                    if (!isBlank(getParam("resource"))) {
                        // The resource list is the tap voices' file entries, as live2d_info gives
                        // the model's.
                        areaStep.markAsArray();
                        setBody(areaStep);
                    } else {
                        renderOk(tapData);
                    }

            }
        }

        if (actionName.equals("girls")) {
            JsonObject girls = this.stateService.loadGirls();
            StateService.assignImages(girls);
            girls.setValue("UserState", this.userState.getObject("UserState"));
            this.stateService.updateTopMessage(girls);
            girls.putNested("UserState", "home_info", Integer.valueOf(0));
            // love_num is the count in the user's item 1 row.
            girls.putNested("UserState", "love_num", Integer.valueOf(getUserItemTable().findById("item_id", 1).getNestedInt("UserItem", "num")));
            // Joins the weekday name from getWeekday(0) and the part of the day from
            // getTimeSlot(0).
            girls.putNested("UserState", "week_zone", getWeekdayName(getWeekday(0)) + "\u66dc\u65e5/" + getDayPeriod(getTimeSlot(0)));
            girls.putNested("UserState", "clear_cache", "news.news");
            girls.putNested("UserState", "action_recovery_sec", Integer.valueOf(2880));
            renderOk(girls);
        }

        // script_view and script_redirect share the same handler and reply.
        if (actionName.equals("script_view")) {
            handleScriptRequest();
        }

        if (actionName.equals("script_redirect")) {
            handleScriptRequest();
        }

        // Applies a finished talk script from the single user script row. Only a row whose result
        // is 0 has its play result built and committed; any other value sends the user to the girl
        // list with status 303.
        if (actionName.equals("script_result")) {
            JsonObject userScript = getUserScriptTable().findOne("");
            String girlId = userScript.getNestedString("UserScript", "girl_id");
            putParam("userScriptInfo", userScript);
            String loveNum = getUserItemTable().findById("item_id", 1).getNestedString("UserItem", "num");
            putParam("love_num", loveNum);
            int result = userScript.getNestedInt("UserScript", "result");
            if (result == 0) {
                JsonObject updates = this.stateService.buildPlayResult(userScript);
                this.stateService.commitResult(updates);

                // The state and girl are read again after the commit, so the params show the
                // values that were just committed.
                this.userState = getUserStateTable().findOne("");
                JsonObject girl = this.stateService.findGirl(girlId);
                this.stateService.updateClearState(girl);
                putParam("userGirlInfo", girl);
                putParam("updates", updates);

                String stepState = "";
                int maxStep = girl.getNestedInt("Girl", "max_step");
                int userStep = girl.getNestedInt("UserGirl", "step");
                // The clear state appears only once the step passes max_step. For example, with
                // max_step 5, step 6 gives "clear" and step 5 gives "".
                if (userStep > maxStep) {
                    stepState = "clear";
                }

                String girlName = getGirlName(girlId);
                putParam("girl_name", girlName);
                putParam("step_state", stepState);
                putParam("id", substringRange(girlId, 2, 2));
                renderView("");
            } else {
                redirectWithStatus("/girls/?layout=live2D", 303);
            }
        }

        if (actionName.equals("live2d_info")) {
            loadLive2dInfo();
        }

        // Actions without their own reply render the view named after the action.
        if (isBlank(location)) {
            renderView(actionName);
        }

        return location;
    }
}
