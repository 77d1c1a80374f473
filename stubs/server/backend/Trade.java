/*
 * Replacement back end, trade area: second-hand cars, accessories, car parks, legacy trades and jobs; their listings
 * with the search filters the app sends, the seller's price / sold edit and the seller's own items (part of the
 * stand-in REST back end).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static backend.BackEnd.*;

class Trade {
	static final List<String> KINDS = Arrays.asList("cars", "accessories", "car_parks", "trades", "jobs");

	static JsonElement listing(Req r, String kind) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : data.get(kind))
			if (matches(r, kind, o))
				l.add(o);
		return rows(r, kind, l);
	}

	/** cars: car_type, manufactory, price_min..price_max; accessories: type, adaptable_car_type (or maker); jobs/listing/<type>. */
	private static boolean matches(Req r, String kind, JsonObject o) {
		if (kind.equals("jobs"))
			return r.seg(2).isEmpty() || str(o, "type").equals(r.seg(2));
		if (kind.equals("cars")) {
			if (!r.p("price_min").isEmpty() && !r.p("price_max").isEmpty()) {
				double price = o.has("price") ? o.get("price").getAsDouble() : -1;
				if (price < Double.parseDouble(r.p("price_min")) || price > Double.parseDouble(r.p("price_max")))
					return false;
			}
			return like(r.p("car_type"), str(o, "car_type")) && like(r.p("manufactory"), str(o, "manufactory"));
		}
		if (kind.equals("accessories"))
			return like(r.p("type"), str(o, "type"))
					&& (like(r.p("adaptable_car_type"), str(o, "adaptable_car_type")) || like(r.p("adaptable_car_type"), str(o, "manufactory")));
		return true;
	}

	private static boolean like(String wanted, String value) {
		return wanted.isEmpty() || value.contains(wanted);
	}

	/** users/my_trades: the user's own cars, accessories and car parks as MyTradeItem rows. */
	static JsonElement myTrades(Req r) {
		if (r.user == null)
			return err("請先登入");
		JsonArray a = new JsonArray();
		for (String kind : new String[] { "cars", "accessories", "car_parks" }) {
			for (JsonObject o : data.get(kind)) {
				if (!isSeller(r, o))
					continue;
				JsonObject t = new JsonObject();
				t.add("id", o.get("id"));
				t.addProperty("icon_url", str(o, "icon_url"));
				t.addProperty("title", str(o, kind.equals("cars") ? "name" : "title"));
				t.addProperty("item_type", str(o, "item_type"));
				a.add(t);
			}
		}
		return a;
	}

	/** {api}/update/<id>: price and sold, by the seller only; answers the item. */
	static JsonElement update(Req r, String kind, JsonObject o) {
		if (!o.has("is_seller"))
			return null;
		if (r.user == null)
			return err("請先登入");
		if (!isSeller(r, o))
			return err("只有刊登者可以修改此項目");
		if (!r.p("price").isEmpty()) {
			double price = Double.parseDouble(r.p("price"));
			if (kind.equals("car_parks"))
				o.addProperty("price", price);
			else
				o.addProperty("price", (int) price);
		}
		if (!r.p("sold").isEmpty())
			o.addProperty("sold", Boolean.parseBoolean(r.p("sold")));
		o.addProperty("update_date", now());
		JsonObject c = o.deepCopy();
		c.addProperty("is_seller", true);
		return c;
	}
}
