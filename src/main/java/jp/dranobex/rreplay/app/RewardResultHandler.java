/*
 * Handles a JSON reply in three independent steps. Positive points are credited to the UserItem
 * record and confirmed to the server. A given image is saved as the private file user_img.png.
 * Returned SQL statements are run locally and then confirmed by their sql_id. Each confirmation is
 * a text request through owner.api.
 */
package jp.dranobex.rreplay.app;

import java.io.FileOutputStream;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.data.JsonObject;
import jp.dranobex.rreplay.data.RecordModel;
import jp.dranobex.rreplay.worker.ResultListener;

final class RewardResultHandler extends ResultListener {
    private final GameManager owner;
    
    RewardResultHandler(GameManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(String str) {
        JsonObject resultJson = JsonObject.parseArray(str);
        int point = resultJson.getNestedInt("CaReward", "point");

        // Zero or negative points skip both the credit and its confirmation. For 30 points the num
        // value saved on item_id=1 is the text "+30".
        if (point > 0) {
            // 獲得ポイント分の加算
            new RecordModel(owner.activity.updateChecker, 
                "UserItem").saveByKey("item_id=1", 
                new JsonObject("num", "+" + Integer.toString(point)));

            // 成功信号をCAへ送る
            String rewardUrl = "http://" + ApiClient.caHost 
                + "/redirect/reward?uid=" + owner.getUid();
            final String url = rewardUrl 
                + "&completed=1&action_date=" + resultJson
                    .getNestedString("CaReward", "action_date");
            // 信号送信処理
            owner.api.fetchText(url);
        }

        // Escaped slashes are turned back into plain ones, so "a\/b.png" becomes "a/b.png". An
        // empty value skips the download.
        String imageUrl = resultJson.getString("image_url")
            .replaceAll("\\\\/", "/");
        if (imageUrl.length() > 0) {
            // A failed fetch or write is printed and swallowed, so the SQL step below still runs.
            try (FileOutputStream fos = owner.activity.openFileOutput(
                    "user_img.png", MainActivity.MODE_PRIVATE)) {
                fos.write(owner.api.fetchBytes(imageUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String sqlCode = resultJson.getString("sql");
        String sqlCaId = resultJson.getString("sql_id");
        if (sqlCode.length() > 0) {
            // The text is split at every semicolon, and the parts run in order. The confirmation
            // is sent only when sql was non-empty, and it passes sql_id back as received.
            String[] sqls = sqlCode.split(";");
            for (int i = 0; i < sqls.length; i++) {
                owner.activity.updateChecker.executeSql(sqls[i]);
            }
            String sqlUrl = "http://" + ApiClient.caHost
                + "/redirect/sql?uid=" + owner.getUid() 
                + "&sql_id=" + sqlCaId + "&completed=1";
            // 信号送信処理
            owner.api.fetchText(sqlUrl);
        }
    }
}
