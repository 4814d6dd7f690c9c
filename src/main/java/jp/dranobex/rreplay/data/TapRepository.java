/*
 * Turns a UserScript row into the file names of the background, girl and telop images of a talk
 * scene. The scene kind is chosen in layers, and each layer can override the one before it. First
 * comes one character of the script name, then the part column, then any "HELP" name, and last a
 * fixed list of ending scripts. The kind then fixes the background and telop numbers and the girl
 * pose. The work is static and keeps no state; the constructor only passes the reader's context to
 * the base class.
 */
package jp.dranobex.rreplay.data;

public final class TapRepository extends BaseController {

    public TapRepository(AppController reader) {
        super(reader.context);
    }

    /**
     * Chooses the background, girl and telop image files of a talk scene from
     * the script name and part of the given UserScript row.
     *
     * @param row the UserScript row with the joined Girl columns.
     * @return bg_img, girl_img and telop_img file names.
     */
    public static JsonObject buildTalkImages(JsonObject row) {
        String scriptName = row.getNestedString("UserScript", "script_name");
        // A row with no girl id shows RR01.
        String girlId = row.getNestedString("Girl", "id"); if (isBlank(girlId)) girlId = "RR01";
        String part = substringRange(scriptName, 6, 1);
        if (part.equals("M")) part = "STORY";
        else if (part.equals("F")) part = "STEPUP";
        else if (part.equals("D")) part = "DATE";
        else if (part.equals("O")) part = "INTRO";
        else if (part.equals("_")) part = "EVENT";
        else part = "TALK";
        String partColumn = row.getNestedString("UserScript", "part");
        // Only these part values override the kind taken from the name; any other value keeps that
        // kind.
        if (partColumn.equals("EVENT") || partColumn.equals("BIRTDAY")) part = "EVENT";
        else if (partColumn.equals("ENDING")) part = "ENDING";
        else if (partColumn.equals("STORY")) part = "STORY";
        else if (partColumn.equals("DATE")) part = "DATE";
        else if (partColumn.equals("INTRO")) part = "INTRO";
        // These checks come last, so a name containing "HELP" or one of the listed ending scripts
        // wins over both earlier rules.
        if (scriptName.indexOf("HELP") >= 0) part = "STEPUP";
        if (scriptName.equals("RR01S_D30")) part = "ENDING";
        if (scriptName.equals("RR02S_D30")) part = "ENDING";
        if (scriptName.equals("RR03S_D30")) part = "ENDING";
        if (scriptName.equals("RR04S_D20")) part = "ENDING";
        if (scriptName.equals("RR05S_D20")) part = "ENDING";
        if (scriptName.equals("RR06S_D20")) part = "ENDING";
        if (scriptName.equals("RR07S_D20")) part = "ENDING";
        // The girl pose is "a" unless EVENT or DATE switch it to "b".
        String telopNo; String bgNo; String girlVariant = "a";
        if (part.equals("INTRO")) { telopNo = "01"; bgNo = "01"; }
        else if (part.equals("STORY")) { telopNo = "07"; bgNo = "05"; }
        else if (part.equals("STEPUP")) { telopNo = "04"; bgNo = "03"; }
        else if (part.equals("EVENT")) { telopNo = "_spacial"; girlVariant = "b"; bgNo = "0" + randomBetween(1, 5); }
        else if (part.equals("DATE") || part.equals("BIRTHDAY")) { telopNo = "05"; bgNo = "04"; girlVariant = "b"; }
        else if (part.equals("ENDING")) { telopNo = "02"; bgNo = "01"; }
        else if (part.equals("TALK")) {
            // TALK uses telop 03c by default. A get_ability_id of 2 gives 03a, 3 gives 03b, and
            // any other value keeps 03c.
            telopNo = "03c";
            if (row.getNestedInt("Girl", "get_ability_id") == 1) telopNo = "03c";
            if (row.getNestedInt("Girl", "get_ability_id") == 2) telopNo = "03a";
            if (row.getNestedInt("Girl", "get_ability_id") == 3) telopNo = "03b";
            bgNo = "06";
        } else { telopNo = "01"; bgNo = "01"; }
        // Example: a TALK scene for RR02 with get_ability_id 2 gives talk_system_bg06.jpg,
        // talk_RR02a.png and talk_system_telop03a.png.
        String bgFile = "talk_system_bg" + bgNo + ".jpg";
        String girlFile = "talk_" + girlId + girlVariant + ".png";
        String telopFile = "talk_system_telop" + telopNo + ".png";
        JsonObject out = new JsonObject();
        out.setValue("bg_img", bgFile); out.setValue("girl_img", girlFile); out.setValue("telop_img", telopFile);
        return out;
    }
}
