/*
 * Replacement back end, content area: listings of news, police places (radars), shops, guides, articles, teachers,
 * categories and road tests, and the likes, comments and reports on them (part of the stand-in REST back end).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static backend.BackEnd.*;

class Content {

	static JsonElement listing(Req r, String kind) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (kind.equals("guides")) {
			// three groups: scare guides (type 1), driving guides (type 2), places to eat (shops of type 4)
			JsonArray groups = new JsonArray();
			for (int g = 1; g <= 3; g++) {
				JsonArray a = new JsonArray();
				for (JsonObject o : data.get(g < 3 ? "guides" : "shops"))
					if (str(o, g < 3 ? "guide_type" : "shop_type").equals(g < 3 ? "" + g : "4"))
						a.add(o);
				groups.add(a);
			}
			return groups;
		}
		List<String> types = Arrays.asList(r.seg(2).split(","));
		for (JsonObject o : data.get(kind)) {
			if (kind.equals("shops") && !r.seg(2).isEmpty() && !types.contains(str(o, "shop_type")))
				continue;
			if (kind.equals("road_tests") && !str(o, "_category").equals(r.seg(2)))
				continue;
			l.add(o);
		}
		return rows(r, kind, l);
	}

	/** like and report toggle per user and answer the new count; comment stores a reply and answers the list. */
	static JsonElement action(Req r, String kind, String act, JsonObject o) {
		String[] k = KINDS.get(kind);
		String key = kind + "/" + o.get(k[0]).getAsString();
		if ((act.equals("comment") ? k[2] : k[1]) == null)
			return null;
		if (r.user == null)
			return err("請先登入");
		if (act.equals("like")) {
			boolean on = toggle("like:" + key, r);
			o.addProperty(k[1], Math.max(0, o.get(k[1]).getAsInt() + (on ? 1 : -1)));
			JsonObject a = obj("liked", on);
			a.add("like_count", o.get(k[1]));
			return a;
		}
		if (act.equals("report"))
			return report("report:" + key, r);
		String text = r.p("content").trim();
		if (text.isEmpty())
			return err("請輸入留言內容");
		JsonObject c = new JsonObject();
		c.addProperty("id", ++nextComment);
		c.addProperty("item_type", "Reply");
		c.addProperty("profile_image_url", str(r.user, "profile_image_url"));
		c.addProperty("username", str(r.user, "user_name"));
		c.addProperty("datetime", now());
		c.addProperty("content", text);
		JsonArray list = o.getAsJsonArray("comments");
		list.add(c);
		o.addProperty(k[2], list.size());
		JsonObject a = obj("comment_count", String.valueOf(list.size()));
		a.add("comments", list);
		return a;
	}

	static JsonElement reportComment(Req r, String kind, String id) {
		if (KINDS.get(kind)[2] == null)
			return null;
		if (r.user == null)
			return err("請先登入");
		for (JsonObject o : data.get(kind))
			for (JsonElement c : o.getAsJsonArray("comments"))
				if (str(c.getAsJsonObject(), "id").equals(id))
					return report("report_comment:" + kind + "/" + id, r);
		return err("找不到此留言");
	}

	private static JsonObject report(String key, Req r) {
		JsonObject a = obj("reported", toggle(key, r));
		a.addProperty("report_count", marks(key).size());
		return a;
	}
}
