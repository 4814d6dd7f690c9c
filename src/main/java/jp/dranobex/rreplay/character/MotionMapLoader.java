package jp.dranobex.rreplay.character;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Reads a motion-name map, a JSON object from motion name to motion file in the same folder
 * (e.g. {"F01": "RR01_M1.mtn"}), and loads each motion.
 */
final class MotionMapLoader {

	/**
	 * Never returns null: a missing or broken map gives an empty map, and a motion that does not
	 * load is left out.
	 */
	static HashMap load (CharacterController owner, String dir, String fileName) {
		HashMap motions = new HashMap ();
		try {
			JSONObject map = new JSONObject (new String (jp.telvifen.n.e.a (owner.openAsset (dir + fileName)), "UTF-8"));
			Iterator names = map.keys ();
			while (names.hasNext ()) {
				String name = (String) names.next ();
				try {
					motions.put (name, jp.telvifen.k.d.a (jp.telvifen.n.e.a (owner.openAsset (dir + map.getString (name)))));
				} catch (Exception e) {
					System.err.printf ("failed to load motion :: %s\n", name);
				}
			}
		} catch (Exception e) {
			System.err.printf ("failed to load motion map :: %s\n", dir + fileName);
		}
		return motions;
	}
}
