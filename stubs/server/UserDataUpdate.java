/*
 * Stand-in for the account server's user-data update (POST /console/userdata/update). The data file holds
 * the test player's record as the server keeps it; the answer is that record with what the client posted
 * applied to it: the coins and XP to add, the missions to unlock and the tutorial flag. A charge the record
 * cannot cover is refused (IsCoinsUpdateValid false). The server keeps no state between requests.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

final class UserDataUpdate {

	static final String PATH = "/console/userdata/update";

	private UserDataUpdate() {
	}

	static byte[] answer(byte[] record, String posted) {
		JsonObject answer = JsonParser.parseString(new String(record, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject player = answer.getAsJsonObject("d");
		JsonObject update = JsonParser.parseString(posted).getAsJsonObject();

		int coins = player.get("Coins").getAsInt() + update.get("coinsToAdd").getAsInt();
		player.addProperty("IsCoinsUpdateValid", coins >= 0);
		if (coins >= 0) {
			player.addProperty("Coins", coins);
			player.addProperty("Xp", player.get("Xp").getAsInt() + update.get("xpToAdd").getAsInt());
			player.addProperty("TutorialPart1", player.get("TutorialPart1").getAsBoolean() || update.get("tutorialPart1").getAsBoolean());
			JsonArray unlocked = player.getAsJsonArray("UnlockedMissions");
			for (JsonElement mission : update.getAsJsonArray("missionsToUnlock")) {
				if (!unlocked.contains(mission)) {
					unlocked.add(mission);
				}
			}
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}
}
