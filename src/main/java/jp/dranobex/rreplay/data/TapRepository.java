package jp.dranobex.rreplay.data;

public final class TapRepository extends BaseController {

    public TapRepository(AppController reader) {
        super(reader.context);
    }

    /**
     * Chooses the background, girl and telop image files of a talk scene from
     * the script name and part of the given UserScript row.
     *
     * @param p the UserScript row with the joined Girl columns.
     * @return bg_img, girl_img and telop_img file names.
     */
    public static JsonObject buildTalkImages(JsonObject p) {
        String pscript = p.getNestedString("UserScript", "script_name");
        // A blank girl id falls back to RR01.
        String gid = p.getNestedString("Girl", "id"); if (isBlank(gid)) gid = "RR01";
        // The part is first chosen from one letter of the script name. Unknown letters give TALK.
        String part = substringRange(pscript, 6, 1);
        if (part.equals("M")) part = "STORY";
        else if (part.equals("F")) part = "STEPUP";
        else if (part.equals("D")) part = "DATE";
        else if (part.equals("O")) part = "INTRO";
        else if (part.equals("_")) part = "EVENT";
        else part = "TALK";
        // The part column overrides the letter, and the HELP and ending-script checks below
        // override both, so this order sets precedence.
        String bg = p.getNestedString("UserScript", "part");
        if (bg.equals("EVENT") || bg.equals("BIRTDAY")) part = "EVENT";
        else if (bg.equals("ENDING")) part = "ENDING";
        else if (bg.equals("STORY")) part = "STORY";
        else if (bg.equals("DATE")) part = "DATE";
        else if (bg.equals("INTRO")) part = "INTRO";
        if (pscript.indexOf("HELP") >= 0) part = "STEPUP";
        if (pscript.equals("RR01S_D30")) part = "ENDING";
        if (pscript.equals("RR02S_D30")) part = "ENDING";
        if (pscript.equals("RR03S_D30")) part = "ENDING";
        if (pscript.equals("RR04S_D20")) part = "ENDING";
        if (pscript.equals("RR05S_D20")) part = "ENDING";
        if (pscript.equals("RR06S_D20")) part = "ENDING";
        if (pscript.equals("RR07S_D20")) part = "ENDING";
        String n1; String n2; String part2 = "a";
        if (part.equals("INTRO")) { n1 = "01"; n2 = "01"; }
        else if (part.equals("STORY")) { n1 = "07"; n2 = "05"; }
        else if (part.equals("STEPUP")) { n1 = "04"; n2 = "03"; }
        else if (part.equals("EVENT")) { n1 = "_spacial"; part2 = "b"; n2 = "0" + randomBetween(1, 5); }
        else if (part.equals("DATE") || part.equals("BIRTHDAY")) { n1 = "05"; n2 = "04"; part2 = "b"; }
        else if (part.equals("ENDING")) { n1 = "02"; n2 = "01"; }
        else if (part.equals("TALK")) {
            // The TALK telop follows get_ability_id: 2 gives 03a, 3 gives 03b, and 1 or any other
            // value gives 03c.
            n1 = "03c";
            if (p.getNestedInt("Girl", "get_ability_id") == 1) n1 = "03c";
            if (p.getNestedInt("Girl", "get_ability_id") == 2) n1 = "03a";
            if (p.getNestedInt("Girl", "get_ability_id") == 3) n1 = "03b";
            n2 = "06";
        } else { n1 = "01"; n2 = "01"; }
        // For example, STORY with girl RR02 gives talk_system_bg05.jpg, talk_RR02a.png and
        // talk_system_telop07.png.
        String f1 = "talk_system_bg" + n2 + ".jpg";
        String f2 = "talk_" + gid + part2 + ".png";
        String f3 = "talk_system_telop" + n1 + ".png";
        JsonObject out = new JsonObject();
        out.setValue("bg_img", f1); out.setValue("girl_img", f2); out.setValue("telop_img", f3);
        return out;
    }
}
