// Stand-in for the TellService web service (stubs/server), written for this project: its state (profiles,
// shops, offers, captures, favourite shops, cards, friendships, moods, goals, Top 5, texts), loaded from
// the data file, and one method per operation TMP_WebService_Manager calls. Each answers, from that state,
// the JSON array the app reads. TellServer carries the calls (SOAP) and the geocoder/directions requests.
package server;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class TellService {
	static final ObjectMapper M = new ObjectMapper();
	static final JsonNodeFactory F = JsonNodeFactory.instance;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"), TIME = DateTimeFormatter.ofPattern("HHmm"),
			SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy"), STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	static final String[] TABLES = {"profiles", "stores", "brands", "categories", "offers", "cardTypes", "cities", "countries", "captures",
			"favorites", "cards", "friendships", "ledger", "events", "sponsorships", "suggestions", "outbox"};
	static final String[] PROFILE_KEYS = {"ID", "LOGIN", "PASS", "NAME", "EMAIL", "PHONE", "PHOTO", "LATITUDE", "LONGITUDE", "LANGUAGE", "COUNTRY",
			"CITY", "ZIP", "SEX", "BIRTHDAY", "RANGE", "FACEBOOKID", "FACEBOOKPW", "MILES", "LASTDATE", "LASTTIME", "VALIDATED", "PUSHTIME"};
	static final String[] OFFER_KEYS = {"TITLE", "PHOTO", "MILES", "RESERVED", "CCARD", "CNAME", "CPHOTO", "CLINK", "CODEBARRE", "ICON", "OPEN",
			"MINAGE", "MAXAGE", "SEX", "IDCARDT", "IDCAT"};
	static final Random RANDOM = new Random();

	interface Op { JsonNode run(P p); }

	final ObjectNode data;
	final Pictures pictures;
	final Map<String, Object[]> ops = new HashMap<String, Object[]>();
	final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	TellService(File file, Pictures pictures) throws IOException {
		this.data = (ObjectNode) M.readTree(file);
		this.pictures = pictures;
		for (String t : TABLES) {
			if (!data.path(t).isArray())
				data.putArray(t);
			int last = 0;
			for (JsonNode r : table(t))
				last = Math.max(last, r.path("ID").getIntValue());
			lastIds.put(t, last);
		}
		for (JsonNode r : table("profiles")) withDefaults((ObjectNode) r, "profileDefaults");
		for (JsonNode r : table("stores")) withDefaults((ObjectNode) r, "placeDefaults");
		for (JsonNode r : table("brands")) withDefaults((ObjectNode) r, "placeDefaults");
		for (JsonNode r : table("offers")) withDefaults((ObjectNode) r, "offerDefaults");
		namePictures(data);

		op("TPLogin", this::login, "sLogin", "sPass", "nPush", "sUDID", "nCanal");
		op("TPLoginFB", this::loginFB, "sFBLogin", "sFBPass");
		op("TPUpdateProfile", this::updateProfile, "nID", "sName", "sLogin", "sPass", "sZIP", "sTel", "nLang", "sEmail", "sBirthday", "nSex",
				"nTheme", "nRange", "sFacebookID", "sFacebookPW", "sTwitterID", "sTwitterPW", "rLatitude", "rLongitude", "nPush", "sUDID");
		op("TPUploadPhoto", this::uploadPhoto, "nID", "bufPhoto");
		op("TPUpdatePosition", this::updatePosition, "nID", "rLatitude", "rLongitude");
		op("TPSetUDID", this::setUDID, "nID", "sUDID", "nPlatform");
		op("TPGetZIP", this::getZip, "rLatitude", "rLongitude");
		op("EnvoyerEmail", this::sendEmail, "sExp", "sDst", "sSuj", "sMsg");
		op("TPGetLocalisationVersion", p -> arr(data.path("localisationVersion")), "nLangID");
		op("TPGetLocalisation", this::localisation, "nLangID");
		op("TPGetLanguages", p -> data.path("languages"));
		op("TPGetNewAround", this::newAround, "nID", "rLatitude", "rLongitude", "nRange", "sDate", "sTime", "nFilter", "nMax");
		op("TPGetTagPromoDetails", this::tagPromoDetails, "nID", "nIDTag");
		op("TPGetCategoryList", this::categoryList, "nID");
		op("TPSetCategoryFilters", this::setCategoryFilters, "nID", "sFilters");
		op("TPDeleteTagPromo", this::deleteTagPromo, "nID", "nIDTag");
		op("TPGetCountryOffers", this::countryOffers);
		op("TPGetCityOffers", this::cityOffers, "sPays");
		op("TPVisuVideo", p -> log("video", p), "nIDTag", "nID");
		op("TPGetMood", this::getMood, "nID");
		op("TPSetMood", this::setMood, "nID", "nCat1", "nCat2", "nCat3", "sName");
		op("TPGetStatus", this::getStatus, "nID");
		op("TPSetObjectives", this::setObjectives, "nID", "nRanking", "nCrit1", "nCrit2", "nCrit3", "nCrit4", "nCrit5");
		op("TPSetRanking", this::setRanking, "nID", "nRanking");
		op("TPTop5", this::top5, "nID");
		op("TPCaptureTagPromo", this::captureTagPromo, "nIDTag", "nIDStore", "nID");
		op("TPGetMyCaptures", this::myCaptures, "nID");
		op("TPGetCaptureDetails", this::captureDetails, "nIDCapt");
		op("TPUseTagPromo", this::useTagPromo, "nIDCapt", "pin", "sQRCode");
		op("TPForgetTagPromo", p -> forget("captures", p.n("nIDCapt")), "nIDCapt");
		op("TPReviewTagPromo", p -> note("captures", p.n("nIDCapt"), p.n("nNote")), "nIDCapt", "nNote");
		op("TPForgetFavorite", p -> forget("favorites", p.n("nIDFav")), "nIDFav");
		op("TPReviewFavorite", p -> note("favorites", p.n("nIDFav"), p.n("nNote")), "nIDFav", "nNote");
		op("TPGetStoreDetails", this::storeDetails, "nIDStore");
		op("TPSetVisit", p -> log("visit", p), "nIDCapt", "sDate", "sTime", "nTip");
		op("TPCreateBarCode", p -> arr(obj("PICT", pictures.barcode(p.s("sNum").isEmpty() ? "000000000000" : p.s("sNum")))), "nID", "sNum");
		op("TPGetAvailableCards", p -> table("cardTypes"), "nID");
		op("TPGetCardList", this::cardList, "nID");
		op("TPAddCard", this::addCard, "nID", "nIDCardT", "sCard", "sNum", "sBar", "sValid");
		op("TPDeleteCard", p -> forget("cards", p.n("nIDCard")), "nIDCard");
		op("TPGetDiscovery", p -> arr(obj("ACCEPT", me(p) == null ? 0 : me(p).path("ACCEPT").getIntValue())), "nID");
		op("TPSetDiscovery", this::setDiscovery, "nID", "bDecouvrable");
		op("TPGetTFansAround", this::tfansAround, "nID");
		op("TPCreateFriendRequest", this::createFriendRequest, "nID", "sLogin", "nVisible");
		op("TPGetFriendRequest", this::friendRequests, "nID");
		op("TPRespondFriendRequest", this::respondFriendRequest, "nIDFriendS", "nAccept", "nVisible");
		op("TPDeleteFriend", this::deleteFriend, "nID", "nIDFriendS");
		op("TPGetFriendList", this::friendList, "nID");
		op("TPShareFriend", this::shareFriend, "nID", "nIDFriend", "nIDTag");
		op("TPSocial", this::social, "nID", "nReseau", "nIDTag");
		op("TPSponsorFriend", this::sponsorFriend, "nID", "rLatitude", "rLongitude");
		op("TPSponsorStore", this::sponsorStore, "nID", "sName", "sContact", "sTel", "sEmail", "sAddr", "sZIP", "rLatitude", "rLongitude",
				"bufPhoto", "nLang");
	}

	void op(String name, Op op, String... params) {
		String[] all = Arrays.copyOf(params, params.length + 1);
		all[params.length] = "sKey";
		ops.put(name, new Object[] {op, all});
	}

	// One call: args are the request's parameters in order, {name, text} (text null for a nil element).
	synchronized JsonNode call(String name, List<String[]> args) {
		Object[] op = ops.get(name);
		P p = new P(args, op == null ? new String[0] : (String[]) op[1]);
		if (!data.path("serviceKey").getValueAsText().equals(p.s("sKey")))
			return error(98, null, "badKey");
		if (op == null)
			return error(99, null, "unknownOperation", name);
		try {
			return ((Op) op[0]).run(p);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return error(97, null, "serverError", e.toString());
		}
	}

	// ---- session and profile

	JsonNode login(P p) {
		String login = p.s("sLogin"), pass = p.s("sPass");
		ObjectNode u;
		if (login.startsWith("LAT:") && pass.startsWith("LON:")) {
			u = insert("profiles", withDefaults(obj("PASS", password(), "TEMP", true), "profileDefaults"));
			u.put("LOGIN", "tmp" + u.path("ID").getIntValue());
			moveTo(u, P.num(login.substring(4)), P.num(pass.substring(4)));
			ObjectNode city = nearestCity(u.path("LATITUDE").getDoubleValue(), u.path("LONGITUDE").getDoubleValue());
			u.put("CITY", city.path("NAME").getTextValue());
			u.put("ZIP", zip(city));
			u.put("COUNTRY", country(city.path("COUNTRY").getTextValue()).path("NAME").getTextValue());
		} else {
			u = findBy("profiles", "LOGIN", login);
			if (u == null || !pass.equals(u.path("PASS").getTextValue()))
				return error(1, u, "badLogin");
		}
		if (p.n("nPush") != 0)
			u.put("PUSHTIME", clamp(p.n("nPush"), 0, 23));
		if (!p.s("sUDID").isEmpty())
			u.put("UDID", p.s("sUDID"));
		return arr(profileNode(u));
	}

	JsonNode loginFB(P p) {
		ObjectNode u = p.s("sFBLogin").isEmpty() ? null : findBy("profiles", "FACEBOOKID", p.s("sFBLogin"));
		if (u == null)
			return error(0, null, "fbUnknown");
		if (p.raw("sFBPass") != null)
			u.put("FACEBOOKPW", p.s("sFBPass"));
		ObjectNode n = profileNode(u);
		n.put("id", u.path("ID").getIntValue());
		return arr(n);
	}

	// Nil parameters leave their field as it is. A login used by another profile is refused, the rest is saved.
	JsonNode updateProfile(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		String login = p.raw("sLogin");
		ObjectNode other = login == null ? null : findBy("profiles", "LOGIN", login);
		boolean taken = other != null && other != u;
		if (login != null && !login.isEmpty() && !taken && !login.equals(u.path("LOGIN").getTextValue())) {
			u.put("LOGIN", login);
			u.put("TEMP", false);
		}
		if (!p.s("sPass").isEmpty())
			u.put("PASS", p.s("sPass"));
		String[][] fields = {{"NAME", "sName"}, {"ZIP", "sZIP"}, {"PHONE", "sTel"}, {"EMAIL", "sEmail"}, {"BIRTHDAY", "sBirthday"},
				{"FACEBOOKID", "sFacebookID"}, {"FACEBOOKPW", "sFacebookPW"}, {"UDID", "sUDID"}};
		for (String[] f : fields)
			if (p.raw(f[1]) != null)
				u.put(f[0], p.raw(f[1]));
		if (!p.s("sTwitterID").isEmpty())
			u.put("TWITTERID", p.s("sTwitterID"));
		if (p.n("nLang") == 1 || p.n("nLang") == 2)
			u.put("LANGUAGE", p.n("nLang"));
		if (p.raw("nSex") != null)
			u.put("SEX", p.n("nSex"));
		if (p.n("nRange") > 0)
			u.put("RANGE", p.n("nRange"));
		if (p.raw("nPush") != null)
			u.put("PUSHTIME", clamp(p.n("nPush"), 0, 23));
		moveTo(u, p.r("rLatitude"), p.r("rLongitude"));
		for (JsonNode c : table("cities"))
			if (zip(c).equalsIgnoreCase(u.path("ZIP").getTextValue())) {
				u.put("CITY", c.path("NAME").getTextValue());
				u.put("COUNTRY", country(c.path("COUNTRY").getTextValue()).path("NAME").getTextValue());
			}
		if (!u.path("FACEBOOKID").getTextValue().isEmpty())
			u.put("TEMP", false);
		return taken ? error(1, u, "loginUsed") : arr(profileNode(u));
	}

	JsonNode uploadPhoto(P p) {
		ObjectNode u = me(p);
		byte[] photo = p.bytes("bufPhoto");
		if (u == null)
			return error(2, null, "unknownProfile");
		if (photo.length == 0)
			return error(1, u, "noPhoto");
		String path = "photos/p" + u.path("ID").getIntValue() + "_" + nextId("photos") + ".jpg";
		pictures.put(path, photo);
		u.put("PHOTO", path);
		return arr(obj("PHOTO", path));
	}

	JsonNode updatePosition(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		moveTo(u, p.r("rLatitude"), p.r("rLongitude"));
		return arr(F.objectNode());
	}

	JsonNode setUDID(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		u.put("UDID", p.s("sUDID"));
		u.put("PLATFORM", p.n("nPlatform"));
		return arr(F.objectNode());
	}

	JsonNode getZip(P p) {
		ObjectNode city = nearestCity(p.r("rLatitude"), p.r("rLongitude"));
		return arr(obj("CP", zip(city), "CITY", city.path("NAME").getTextValue()));
	}

	JsonNode sendEmail(P p) {
		insert("outbox", obj("EXP", p.s("sExp"), "DST", p.s("sDst"), "SUJ", p.s("sSuj"), "MSG", p.s("sMsg"), "DATE", stamp()));
		return arr(F.objectNode());
	}

	JsonNode localisation(P p) {
		int lang = p.n("nLangID") == 2 ? 2 : 1;
		ArrayNode texts = F.arrayNode();
		for (Iterator<Map.Entry<String, JsonNode>> i = data.path("texts").getFields(); i.hasNext();) {
			Map.Entry<String, JsonNode> e = i.next();
			texts.add(obj("ID", Integer.parseInt(e.getKey()), "TEXT", e.getValue().path(lang - 1).getTextValue()));
		}
		return texts;
	}

	// ---- offers

	// Active offers within nRange metres of the point (online brand offers at any distance), for the mood
	// filter, minus the user's switched-off categories, hidden offers, offers under the ranking and targeting.
	JsonNode newAround(P p) {
		ObjectNode u = me(p);
		double[] at = at(p, u);
		String day = p.s("sDate").matches("[0-9]{8}") ? p.s("sDate") : today();
		int range = p.n("nRange") > 0 ? p.n("nRange") : 10000, filter = p.n("nFilter"), max = p.n("nMax") > 0 ? p.n("nMax") : 150;
		List<ObjectNode> found = new ArrayList<ObjectNode>();
		for (JsonNode j : table("offers")) {
			ObjectNode o = (ObjectNode) j;
			int icon = o.path("ICON").getIntValue(), cat = o.path("IDCAT").getIntValue();
			if (!shownTo(o, u, day) || (filter >= 1 && filter <= 6 && icon != filter))
				continue;
			if (filter == 10 && (u == null || cat == 0 || (cat != u.path("PERSO1").getIntValue() && cat != u.path("PERSO2").getIntValue()
					&& cat != u.path("PERSO3").getIntValue())))
				continue;
			ObjectNode n = offerNode(o, u, at);
			if (!isStore(o) || n.path("DISTANCE").getIntValue() <= range)
				found.add(n);
		}
		found.sort(Comparator.comparingInt(n -> n.path("DISTANCE").getIntValue()));
		return arr(found.subList(0, Math.min(max, found.size())).toArray(new JsonNode[0]));
	}

	JsonNode tagPromoDetails(P p) {
		ObjectNode o = find("offers", p.n("nIDTag")), u = me(p);
		return o == null ? F.arrayNode() : arr(offerNode(o, u, at(null, u)));
	}

	JsonNode categoryList(P p) {
		ObjectNode u = me(p);
		ArrayNode list = F.arrayNode();
		for (JsonNode c : table("categories"))
			list.add(obj("ID", c.path("ID").getIntValue(), "NAME", c.path("NAME").getTextValue(),
					"FILTER", u != null && has(u.path("FILTERS"), c.path("ID").getIntValue()) ? 1 : 0));
		return list;
	}

	JsonNode setCategoryFilters(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		ArrayNode off = F.arrayNode();
		for (String id : p.s("sFilters").split("[^0-9]+"))
			if (!id.isEmpty())
				off.add(Integer.parseInt(id));
		u.put("FILTERS", off);
		return arr(F.objectNode());
	}

	JsonNode deleteTagPromo(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		ArrayNode hidden = F.arrayNode();
		hidden.addAll((ArrayNode) u.path("HIDDEN"));
		hidden.add(p.n("nIDTag"));
		u.put("HIDDEN", hidden);
		return arr(F.objectNode());
	}

	JsonNode countryOffers(P p) {
		Set<String> codes = new LinkedHashSet<String>();
		for (JsonNode o : table("offers"))
			if (isStore(o) && active(o, today()))
				codes.add(place(o).path("COUNTRY").getTextValue());
		ArrayNode list = F.arrayNode();
		for (JsonNode c : table("countries"))
			if (codes.contains(c.path("CODE").getTextValue()))
				list.add(obj("NAME", c.path("NAME").getTextValue()));
		return list;
	}

	// Cities of that country (named in French or English, or by code) with an active shop offer nearby.
	JsonNode cityOffers(P p) {
		ArrayNode list = F.arrayNode();
		for (JsonNode k : table("countries")) {
			if (!p.s("sPays").equalsIgnoreCase(k.path("NAME").getTextValue()) && !p.s("sPays").equalsIgnoreCase(k.path("NAME_EN").getTextValue())
					&& !p.s("sPays").equalsIgnoreCase(k.path("CODE").getTextValue()))
				continue;
			for (JsonNode c : table("cities")) {
				if (!c.path("COUNTRY").equals(k.path("CODE")))
					continue;
				for (JsonNode o : table("offers"))
					if (isStore(o) && active(o, today()) && distance(place(o), c) <= data.path("cityRange").getIntValue()) {
						list.add(obj("NAME", c.path("NAME").getTextValue(), "LATITUDE", c.path("LATITUDE").getDoubleValue(),
								"LONGITUDE", c.path("LONGITUDE").getDoubleValue()));
						break;
					}
			}
		}
		return list.size() > 0 ? list : error(1, null, "noCity");
	}

	// ---- mood, goals, ranking, Top 5

	JsonNode getMood(P p) {
		ObjectNode u = me(p);
		String name = u == null || u.path("MOODNAME").getTextValue().isEmpty() ? msg(u, "moodName") : u.path("MOODNAME").getTextValue();
		return arr(obj("NAME", name, "PERSO1", String.valueOf(u == null ? 0 : u.path("PERSO1").getIntValue()),
				"PERSO2", String.valueOf(u == null ? 0 : u.path("PERSO2").getIntValue()),
				"PERSO3", String.valueOf(u == null ? 0 : u.path("PERSO3").getIntValue())));
	}

	JsonNode setMood(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		if (p.raw("sName") != null)
			u.put("MOODNAME", p.s("sName"));
		for (int i = 1; i <= 3; i++)
			u.put("PERSO" + i, p.n("nCat" + i));
		return arr(F.objectNode());
	}

	// The five goals: label, the user's minimum and the current value computed from the state.
	JsonNode getStatus(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		int id = u.path("ID").getIntValue(), i = 0, rank = u.path("RANKING").getIntValue();
		ArrayNode goals = F.arrayNode();
		for (JsonNode g : data.path("goals")) {
			String metric = g.path("METRIC").getTextValue();
			int value = 0;
			if (metric.equals("miles"))
				value = u.path("MILES").getIntValue();
			else if (metric.equals("friends"))
				value = friendsOf(id).size();
			else if (metric.equals("uses"))
				value = where("ledger", "IDPROFILE", id).size();
			else if (metric.equals("shares"))
				for (JsonNode e : table("events"))
					value += e.path("KIND").getTextValue().equals("share") && e.path("nID").getValueAsInt() == id ? 1 : 0;
			else
				value = where("captures", "IDPROFILE", id).size();
			goals.add(obj("TEXT", g.path("TEXT").path(lang(u) - 1).getTextValue(), "MIN", u.path("GOALS").path(i++).getIntValue(), "STATUS", value,
					"RANK", rank));
		}
		return arr(obj("RANK", rank, "SCONTENT", goals));
	}

	JsonNode setObjectives(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		ArrayNode goals = F.arrayNode();
		for (int i = 1; i <= 5; i++)
			goals.add(p.n("nCrit" + i));
		u.put("GOALS", goals);
		u.put("RANKING", clamp(p.n("nRanking"), 0, 100));
		return arr(F.objectNode());
	}

	JsonNode setRanking(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		u.put("RANKING", clamp(p.n("nRanking"), 0, 100));
		return arr(obj("RANK", u.path("RANKING").getIntValue()));
	}

	// This week's (Monday to Sunday) five best Tplus earners, then the caller's own score and the week's dates.
	JsonNode top5(P p) {
		int id = p.n("nID") - 800000;
		LocalDate start = LocalDate.now().with(DayOfWeek.MONDAY), end = start.plusDays(6);
		Map<Integer, Integer> sums = new HashMap<Integer, Integer>();
		for (JsonNode l : table("ledger")) {
			String day = l.path("DATE").getTextValue();
			if (day.compareTo(start.format(DAY)) >= 0 && day.compareTo(end.format(DAY)) <= 0)
				sums.merge(l.path("IDPROFILE").getIntValue(), l.path("MILES").getIntValue(), Integer::sum);
		}
		List<Map.Entry<Integer, Integer>> best = new ArrayList<Map.Entry<Integer, Integer>>(sums.entrySet());
		best.removeIf(e -> e.getValue() <= 0);
		best.sort((a, b) -> b.getValue() - a.getValue());
		ArrayNode list = F.arrayNode();
		for (int i = 0; i < 5; i++)
			list.add(i < best.size() ? obj("LOGIN", find("profiles", best.get(i).getKey()).path("LOGIN").getTextValue(), "MILES", best.get(i).getValue(),
					"PRICE", data.path("top5Prizes").path(i).getIntValue()) : obj("LOGIN", "", "MILES", 0, "PRICE", 0));
		list.add(obj("MILES", sums.getOrDefault(id, 0), "LOGIN", start.format(DAY), "CITY", end.format(DAY)));
		return list;
	}

	// ---- captures and favourite shops

	JsonNode captureTagPromo(P p) {
		ObjectNode u = me(p), o = find("offers", p.n("nIDTag"));
		if (u == null)
			return error(2, null, "unknownProfile");
		if (o == null || !active(o, today()))
			return error(1, u, "offerGone");
		if (captureOf(u, o) != null)
			return error(3, u, "alreadyCaptured");
		if (o.path("CCARD").getIntValue() == 1 && where("cards", "IDPROFILE", u.path("ID").getIntValue()).stream()
				.noneMatch(c -> c.path("IDCARDT").getIntValue() == o.path("IDCARDT").getIntValue()))
			return error(4, u, "cardNeeded", o.path("CNAME").getTextValue());
		return arr(obj("ID", newCapture(u, o, 0, "").path("ID").getIntValue()));
	}

	// Each favourite shop, followed by the user's captures there.
	JsonNode myCaptures(P p) {
		ObjectNode u = me(p);
		ArrayNode list = F.arrayNode();
		if (u != null)
			for (ObjectNode f : where("favorites", "IDPROFILE", u.path("ID").getIntValue())) {
				list.add(shopNode(f));
				for (ObjectNode c : where("captures", "IDFAV", f.path("ID").getIntValue()))
					list.add(captureNode(c));
			}
		return list;
	}

	JsonNode captureDetails(P p) {
		ObjectNode c = find("captures", p.n("nIDCapt"));
		return c == null ? error(1, null, "unknownCapture") : arr(captureNode(c));
	}

	// Used in the shop: checks the capture is unused and valid, the usage code's shop (its first six digits) and
	// the shop's PIN, then credits the offer's Tplus.
	JsonNode useTagPromo(P p) {
		ObjectNode c = find("captures", p.n("nIDCapt"));
		if (c == null)
			return error(1, null, "unknownCapture");
		ObjectNode u = find("profiles", c.path("IDPROFILE").getIntValue()), o = find("offers", c.path("IDTAG").getIntValue());
		String pin = place(o).path("PIN").getTextValue();
		if (!c.path("USE").getTextValue().isEmpty())
			return error(3, u, "alreadyUsed");
		if (today().compareTo(o.path("END").getTextValue()) > 0)
			return error(4, u, "expired");
		Matcher code = Pattern.compile("([0-9]{6})[0-9]{6}0[12]").matcher(p.s("sQRCode"));
		if (code.find() && Integer.parseInt(code.group(1)) != place(o).path("ID").getIntValue())
			return error(5, u, "otherShop");
		if (!pin.isEmpty() && !pin.equals("0") && !pin.equals(p.s("pin")))
			return error(2, u, "badPin");
		int miles = o.path("MILES").getIntValue();
		c.put("USE", today());
		u.put("MILES", u.path("MILES").getIntValue() + miles);
		insert("ledger", obj("IDPROFILE", u.path("ID").getIntValue(), "MILES", miles, "DATE", today(), "IDCAPT", c.path("ID").getIntValue()));
		return arr(obj("MILES", miles, "TOTAL", u.path("MILES").getIntValue()));
	}

	// Deletes a capture, a card, or a favourite shop with its captures.
	JsonNode forget(String table, int id) {
		ObjectNode r = find(table, id);
		if (r == null)
			return error(1, null, "notFound");
		if (table.equals("favorites"))
			for (ObjectNode c : where("captures", "IDFAV", id))
				remove("captures", c);
		remove(table, r);
		return arr(F.objectNode());
	}

	JsonNode note(String table, int id, int note) {
		ObjectNode r = find(table, id);
		if (r == null)
			return error(1, null, "notFound");
		r.put("NOTE", clamp(note, 0, 5));
		return arr(F.objectNode());
	}

	JsonNode storeDetails(P p) {
		ObjectNode s = find("stores", p.n("nIDStore"));
		if (s == null)
			s = (ObjectNode) data.path("placeDefaults");
		ObjectNode n = details(s);
		n.putAll(obj("NAME", s.path("NAME").getTextValue(), "LATITUDE", s.path("LATITUDE").getDoubleValue(), "LONGITUDE", s.path("LONGITUDE").getDoubleValue()));
		return arr(n);
	}

	// ---- loyalty cards

	JsonNode cardList(P p) {
		ObjectNode u = me(p);
		ArrayNode list = F.arrayNode();
		if (u != null)
			for (ObjectNode c : where("cards", "IDPROFILE", u.path("ID").getIntValue()))
				list.add(cardNode(c));
		return list;
	}

	JsonNode addCard(P p) {
		ObjectNode u = me(p), t = find("cardTypes", p.n("nIDCardT"));
		String valid = p.s("sValid");
		if (u == null)
			return error(2, null, "unknownProfile");
		if (t == null)
			return error(1, u, "unknownCardType");
		if (p.s("sNum").isEmpty() && p.s("sBar").isEmpty())
			return error(1, u, "cardNumber");
		if (!valid.isEmpty() && parseDay(valid) == null)
			return error(1, u, "badDate");
		ObjectNode c = insert("cards", obj("IDPROFILE", u.path("ID").getIntValue(), "IDCARDT", t.path("ID").getIntValue(), "OWNER", p.s("sCard"),
				"NUM", p.s("sNum"), "BARCODE", p.s("sBar"), "VALIDITY", valid));
		return arr(obj("JCONTENT", cardNode(c)));
	}

	// ---- friends

	JsonNode setDiscovery(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		u.put("ACCEPT", p.n("bDecouvrable") != 0 ? 1 : 0);
		return arr(obj("ACCEPT", u.path("ACCEPT").getIntValue()));
	}

	// Members who accept to be found, near the caller's last position, who are not yet friends.
	JsonNode tfansAround(P p) {
		ObjectNode u = me(p);
		List<ObjectNode> found = new ArrayList<ObjectNode>();
		if (u != null)
			for (JsonNode j : table("profiles")) {
				ObjectNode q = (ObjectNode) j;
				ObjectNode f = friendship(u, q);
				int d = (int) distance(u, q);
				if (q == u || q.path("ACCEPT").getIntValue() != 1 || (f != null && f.path("STATUS").getIntValue() == 1)
						|| (q.path("LATITUDE").getDoubleValue() == 0 && q.path("LONGITUDE").getDoubleValue() == 0) || d > data.path("tfanRange").getIntValue())
					continue;
				found.add(obj("ID", q.path("ID").getIntValue(), "LOGIN", q.path("LOGIN").getTextValue(), "NAME", name(q), "SEXE", q.path("SEX").getIntValue(),
						"PHOTO", q.path("PHOTO").getTextValue(), "LATITUDE", q.path("LATITUDE").getDoubleValue(),
						"LONGITUDE", q.path("LONGITUDE").getDoubleValue(), "DISTANCE", d));
			}
		found.sort(Comparator.comparingInt(n -> n.path("DISTANCE").getIntValue()));
		return arr(found.toArray(new JsonNode[0]));
	}

	JsonNode createFriendRequest(P p) {
		ObjectNode u = me(p), q = findBy("profiles", "LOGIN", p.s("sLogin"));
		if (u == null)
			return error(2, null, "unknownProfile");
		if (q == null)
			return error(1, u, "unknownLogin", p.s("sLogin"));
		if (q == u)
			return error(2, u, "self");
		ObjectNode f = friendship(u, q);
		if (f != null)
			return f.path("STATUS").getIntValue() == 1 ? error(3, u, "alreadyFriends") : error(4, u, "alreadyRequested");
		f = insert("friendships", obj("IDFROM", u.path("ID").getIntValue(), "IDTO", q.path("ID").getIntValue(), "STATUS", 0,
				"VISIBLEFROM", p.n("nVisible") != 0 ? 1 : 0, "VISIBLETO", 0, "DATE", today()));
		return arr(obj("IDFRIENDS", f.path("ID").getIntValue()));
	}

	// Pending requests sent to the caller.
	JsonNode friendRequests(P p) {
		ArrayNode list = F.arrayNode();
		for (ObjectNode f : where("friendships", "IDTO", p.n("nID")))
			if (f.path("STATUS").getIntValue() == 0) {
				ObjectNode q = find("profiles", f.path("IDFROM").getIntValue());
				list.add(obj("IDFRIENDS", f.path("ID").getIntValue(), "ID", q.path("ID").getIntValue(), "LOGIN", q.path("LOGIN").getTextValue(),
						"NAME", name(q), "PHOTO", q.path("PHOTO").getTextValue(), "DATE", f.path("DATE").getTextValue()));
			}
		return list;
	}

	JsonNode respondFriendRequest(P p) {
		ObjectNode f = find("friendships", p.n("nIDFriendS"));
		if (f == null || f.path("STATUS").getIntValue() != 0)
			return error(1, null, "unknownRequest");
		if (p.n("nAccept") != 0) {
			f.put("STATUS", 1);
			f.put("VISIBLETO", p.n("nVisible") != 0 ? 1 : 0);
		} else
			remove("friendships", f);
		return arr(obj("IDFRIENDS", f.path("ID").getIntValue(), "STATUS", p.n("nAccept") != 0 ? 1 : 0));
	}

	JsonNode deleteFriend(P p) {
		ObjectNode f = find("friendships", p.n("nIDFriendS"));
		if (f == null || (f.path("IDFROM").getIntValue() != p.n("nID") && f.path("IDTO").getIntValue() != p.n("nID")))
			return error(1, me(p), "notFriend");
		remove("friendships", f);
		return arr(F.objectNode());
	}

	// Accepted friends; the position only of those who share it with the caller, online when it is recent.
	JsonNode friendList(P p) {
		ArrayNode list = F.arrayNode();
		for (ObjectNode f : friendsOf(p.n("nID"))) {
			boolean from = f.path("IDFROM").getIntValue() != p.n("nID"), visible = f.path(from ? "VISIBLEFROM" : "VISIBLETO").getIntValue() == 1;
			ObjectNode q = find("profiles", f.path(from ? "IDFROM" : "IDTO").getIntValue());
			LocalDateTime last = parseStamp(q.path("LASTDATE").getTextValue() + q.path("LASTTIME").getTextValue());
			boolean online = visible && last != null && last.isAfter(LocalDateTime.now().minusMinutes(data.path("onlineMinutes").getIntValue()));
			ObjectNode n = obj("ID", q.path("ID").getIntValue(), "LOGIN", q.path("LOGIN").getTextValue(), "NAME", name(q), "PHOTO", q.path("PHOTO").getTextValue(),
					"EMAIL", q.path("EMAIL").getTextValue(), "PHONE", q.path("PHONE").getTextValue(), "IDFRIENDS", f.path("ID").getIntValue(),
					"VISIBLE", visible ? 1 : 0, "ONLINE", online ? 1 : 0);
			if (visible)
				n.putAll(obj("LATITUDE", q.path("LATITUDE").getDoubleValue(), "LONGITUDE", q.path("LONGITUDE").getDoubleValue()));
			list.add(n);
		}
		return list;
	}

	// Gives the friend a capture of the offer, marked as shared by the caller.
	JsonNode shareFriend(P p) {
		ObjectNode u = me(p), q = find("profiles", p.n("nIDFriend")), o = find("offers", p.n("nIDTag"));
		if (u == null)
			return error(2, null, "unknownProfile");
		ObjectNode f = q == null ? null : friendship(u, q);
		if (f == null || f.path("STATUS").getIntValue() != 1)
			return error(1, u, "notFriend");
		if (o == null)
			return error(2, u, "offerGone");
		if (captureOf(q, o) != null)
			return error(3, u, "friendHasOffer", name(q));
		newCapture(q, o, u.path("ID").getIntValue(), name(u));
		event("share", p);
		return arr(obj("JCONTENT", msg(u, "shared", name(q))));
	}

	JsonNode social(P p) {
		event("social", p);
		return arr(obj("MSG", msg(me(p), "social", p.n("nReseau") == 2 ? "Twitter" : "Facebook")));
	}

	JsonNode sponsorFriend(P p) {
		ObjectNode u = me(p);
		if (u == null)
			return error(2, null, "unknownProfile");
		StringBuilder code = new StringBuilder();
		while (code.length() < 6)
			code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
		insert("sponsorships", obj("IDPROFILE", u.path("ID").getIntValue(), "CODE", code.toString(), "LATITUDE", p.r("rLatitude"),
				"LONGITUDE", p.r("rLongitude"), "DATE", stamp()));
		return arr(obj("CODE", 0, "DESC", msg(u, "sponsorCode", code)));
	}

	JsonNode sponsorStore(P p) {
		ObjectNode u = me(p);
		if (p.s("sName").isEmpty())
			return error(1, u, "storeName");
		ObjectNode s = insert("suggestions", obj("IDPROFILE", p.n("nID"), "NAME", p.s("sName"), "CONTACT", p.s("sContact"), "TEL", p.s("sTel"),
				"EMAIL", p.s("sEmail"), "ADDR", p.s("sAddr"), "ZIP", p.s("sZIP"), "LATITUDE", p.r("rLatitude"), "LONGITUDE", p.r("rLongitude"),
				"LANG", p.n("nLang"), "DATE", stamp(), "PHOTO", ""));
		if (p.bytes("bufPhoto").length > 0) {
			s.put("PHOTO", "suggestions/s" + s.path("ID").getIntValue() + ".jpg");
			pictures.put(s.path("PHOTO").getTextValue(), p.bytes("bufPhoto"));
		}
		return arr(obj("MESSAGE", msg(u, "storeSuggested", p.s("sName"))));
	}

	// Logs the call (video seen, visit of an online shop...): [{}].
	JsonNode log(String kind, P p) {
		event(kind, p);
		return arr(F.objectNode());
	}

	ObjectNode event(String kind, P p) {
		ObjectNode e = obj("KIND", kind, "DATE", stamp());
		for (String[] a : p.args)
			if (!a[0].equals("sKey"))
				e.put(a[0], a[1] == null ? "" : a[1]);
		return insert("events", e);
	}

	// ---- geocoders and directions (the outside services the app asks)

	// Yahoo PlaceFinder reverse geocoding: the nearest known city and its country, named in the asked locale.
	JsonNode yahooGeocode(double lat, double lng, String locale) {
		// Always one result, the nearest city of the data with a fixed quality of 87, however far
		// away that city lies. A missing point (NaN) makes every distance comparison in
		// nearestCity false, so the first city of the table is answered. Yahoo's reverse
		// geocoding, unlike this stub, names the place at the point itself.
		ObjectNode c = nearestCity(lat, lng), k = country(c.path("COUNTRY").getTextValue());
		ObjectNode result = obj("quality", 87, "latitude", String.valueOf(c.path("LATITUDE").getDoubleValue()),
				"longitude", String.valueOf(c.path("LONGITUDE").getDoubleValue()), "city", c.path("NAME").getTextValue(),
				"postal", c.path("ZIP").getTextValue(), "country", k.path(locale.startsWith("en") ? "NAME_EN" : "NAME").getTextValue(),
				"countrycode", k.path("CODE").getTextValue());
		return obj("ResultSet", obj("version", "1.0", "Error", 0, "ErrorMessage", "No error", "Locale", locale, "Found", 1, "Quality", 87,
				"Results", arr(result)));
	}

	// Google reverse geocoding: the nearest known city within cityRange, as a locality.
	JsonNode googleGeocode(double lat, double lng) {
		ObjectNode c = nearestCity(lat, lng), k = country(c.path("COUNTRY").getTextValue());
		// A result comes only within cityRange metres of the nearest city of the data. For
		// example, with cityRange 20000, a point 30 km from that city gives ZERO_RESULTS. The
		// negated test also sends a missing latlng (NaN distance) to ZERO_RESULTS. Google answers
		// with the addresses found at the point, often several (street, locality, region...) with
		// place ids. This stub gives at most one locality result built from the city row.
		if (!(distance(c, lat, lng) <= data.path("cityRange").getIntValue()))
			return obj("status", "ZERO_RESULTS", "results", F.arrayNode());
		String name = c.path("NAME").getTextValue(), zip = c.path("ZIP").getTextValue(), country = k.path("NAME_EN").getTextValue();
		return obj("status", "OK", "results", arr(obj("address_components", arr(
				obj("long_name", name, "short_name", name, "types", Arrays.asList("locality", "political")),
				obj("long_name", zip, "short_name", zip, "types", Arrays.asList("postal_code")),
				obj("long_name", country, "short_name", k.path("CODE").getTextValue(), "types", Arrays.asList("country", "political"))),
				"formatted_address", zip + " " + name + ", " + country, "types", Arrays.asList("locality", "political"),
				"geometry", obj("location", latLng(c.path("LATITUDE").getDoubleValue(), c.path("LONGITUDE").getDoubleValue())))));
	}

	// Google walking directions: a straight line from origin to destination, cut into four steps.
	JsonNode directions(double[] from, double[] to) {
		// A missing or unreadable origin or destination gives INVALID_REQUEST, as Google does.
		if (from == null || to == null)
			return obj("status", "INVALID_REQUEST", "routes", F.arrayNode());
		double d = distance(from[0], from[1], to[0], to[1]);
		ArrayNode steps = F.arrayNode();
		// The route is always one leg of four equal straight steps, evenly spaced along the line
		// between the two points, all "Continue straight". Google follows the street network and
		// returns as many steps as the route has turns, plus an overview polyline, which this stub
		// leaves out. Example: a 2000 m trip gives four 500 m steps.
		for (int i = 0; i < 4; i++)
			steps.add(obj("travel_mode", "WALKING", "html_instructions", "Continue straight", "distance", length(d / 4), "duration", walk(d / 4),
					"start_location", latLng(from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4),
					"end_location", latLng(from[0] + (to[0] - from[0]) * (i + 1) / 4, from[1] + (to[1] - from[1]) * (i + 1) / 4)));
		ObjectNode leg = obj("distance", length(d), "duration", walk(d), "start_location", latLng(from[0], from[1]),
				"end_location", latLng(to[0], to[1]), "steps", steps);
		return obj("status", "OK", "routes", arr(obj("summary", "", "legs", arr(leg), "warnings", F.arrayNode())));
	}

	static ObjectNode length(double m) {
		return obj("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000), "value", Math.round(m));
	}

	static ObjectNode walk(double m) {
		// Durations come from a fixed 5 km/h pace (5000/3600 m/s), not from route data as with
		// Google. Example: 2000 m gives 1440 s, shown as "24 mins".
		long s = Math.round(m / (5000 / 3600.0));
		return obj("text", Math.max(1, Math.round(s / 60.0)) + " mins", "value", s);
	}

	static ObjectNode latLng(double lat, double lng) {
		return obj("lat", lat, "lng", lng);
	}

	// ---- shared nodes

	ObjectNode profileNode(ObjectNode u) {
		ObjectNode n = F.objectNode();
		n.putAll(u);
		return n.retain(PROFILE_KEYS);
	}

	// An offer as TMP_Offer reads it; DISTANCE from the given point when there is one.
	ObjectNode offerNode(ObjectNode o, ObjectNode u, double[] at) {
		ObjectNode s = place(o);
		int id = o.path("ID").getIntValue(), stars = s.path("STARS").getIntValue();
		ObjectNode brand = isStore(o) ? find("brands", s.path("IDBRAND").getIntValue()) : s, cat = find("categories", o.path("IDCAT").getIntValue());
		String end = parseDay(o.path("END").getTextValue()).format(SHOWN), gotoweb = o.path("GOTOWEB").getTextValue();
		ObjectNode n = obj("ID", id, "IDTAG", String.valueOf(id), "TYPE", isStore(o) ? "STORE" : "BRAND", "IDSTORE", isStore(o) ? s.path("ID").getIntValue() : 0,
				"IDBRAND", brand == null ? 0 : brand.path("ID").getIntValue(), "STORE", s.path("NAME").getTextValue() + "*****".substring(5 - clamp(stars, 0, 5)),
				"BRAND", brand == null ? "" : brand.path("NAME").getTextValue(), "OFFER", o.path("DESCRIPTION").getTextValue().replaceAll("\\s+", " ") + " => " + end,
				"LATITUDE", s.path("LATITUDE").getDoubleValue(), "LONGITUDE", s.path("LONGITUDE").getDoubleValue(), "TOWN", s.path("TOWN").getTextValue(),
				"CATEGORY", cat == null ? "" : cat.path("NAME").getTextValue(), "GOTOWEB", gotoweb.isEmpty() ? s.path("GOTOWEB").getTextValue() : gotoweb,
				"CAPTURED", u != null && captureOf(u, o) != null ? 1 : 0);
		for (String k : OFFER_KEYS)
			n.put(k, o.get(k));
		if (at != null)
			n.put("DISTANCE", (int) distance(s, at[0], at[1]));
		return n;
	}

	// A TPGetMyCaptures capture row: the offer (no ID, IDTAG as text) with the capture and its shop.
	ObjectNode captureNode(ObjectNode c) {
		ObjectNode o = find("offers", c.path("IDTAG").getIntValue()), s = place(o);
		ObjectNode n = offerNode(o, find("profiles", c.path("IDPROFILE").getIntValue()), null);
		n.remove("ID");
		String pin = s.path("PIN").getTextValue();
		n.putAll(obj("IDCAPT", String.valueOf(c.path("ID").getIntValue()), "NOTE", c.path("NOTE").getIntValue(), "USE", c.path("USE").getTextValue(),
				"DATECAPT", c.path("DATE").getTextValue(), "CHECKSUM", pin.isEmpty() || pin.equals("0") ? "0" : "1", "SHAREID", c.path("SHAREID").getIntValue(),
				"SHARENAME", c.path("SHARENAME").getTextValue(), "ADDRESS", address(s), "IDFAV", c.path("IDFAV").getIntValue()));
		n.putAll(details(s));
		return n;
	}

	// A TPGetMyCaptures shop row (no IDCAPT).
	ObjectNode shopNode(ObjectNode f) {
		boolean store = f.path("IDSTORE").getIntValue() > 0;
		ObjectNode s = store ? find("stores", f.path("IDSTORE").getIntValue()) : find("brands", f.path("IDBRAND").getIntValue());
		ObjectNode n = obj("IDFAV", f.path("ID").getIntValue(), "TYPE", store ? "STORE" : "BRAND", "IDSTORE", f.path("IDSTORE").getIntValue(),
				"IDBRAND", store ? s.path("IDBRAND").getIntValue() : f.path("IDBRAND").getIntValue(), "NAME", s.path("NAME").getTextValue(),
				"ADDRESS", address(s), "NOTE", f.path("NOTE").getIntValue(), "LOGO", s.path("LOGO").getTextValue(),
				"LATITUDE", s.path("LATITUDE").getDoubleValue(), "LONGITUDE", s.path("LONGITUDE").getDoubleValue(), "GOTOWEB", s.path("GOTOWEB").getTextValue());
		n.putAll(details(s));
		return n;
	}

	ObjectNode cardNode(ObjectNode c) {
		ObjectNode t = find("cardTypes", c.path("IDCARDT").getIntValue());
		ObjectNode n = obj("ID", c.path("ID").getIntValue(), "IDCARDT", t.path("ID").getIntValue(), "NAME", t.path("NAME").getTextValue(),
				"PHOTO", t.path("PHOTO").getTextValue(), "OWNER", c.path("OWNER").getTextValue(), "NUM", c.path("NUM").getTextValue(),
				"BARCODE", c.path("BARCODE").getTextValue());
		if (!c.path("VALIDITY").getTextValue().isEmpty())
			n.put("VALIDITY", c.path("VALIDITY").getTextValue());
		return n;
	}

	static ObjectNode details(JsonNode s) {
		return obj("STREET1", s.path("STREET1").getTextValue(), "STREET2", s.path("STREET2").getTextValue(), "ZIP", s.path("ZIP").getTextValue(),
				"TOWN", s.path("TOWN").getTextValue(), "PHONE", s.path("PHONE").getTextValue());
	}

	static String address(JsonNode s) {
		return s.path("STREET1").getTextValue() + ", " + s.path("ZIP").getTextValue() + " " + s.path("TOWN").getTextValue();
	}

	// ---- state helpers

	ObjectNode newCapture(ObjectNode u, ObjectNode o, int shareId, String shareName) {
		int id = u.path("ID").getIntValue(), store = isStore(o) ? o.path("IDSTORE").getIntValue() : 0, brand = isStore(o) ? 0 : o.path("IDBRAND").getIntValue();
		ObjectNode fav = null;
		for (ObjectNode f : where("favorites", "IDPROFILE", id))
			if (f.path("IDSTORE").getIntValue() == store && f.path("IDBRAND").getIntValue() == brand)
				fav = f;
		if (fav == null)
			fav = insert("favorites", obj("IDPROFILE", id, "IDSTORE", store, "IDBRAND", brand, "NOTE", 0));
		return insert("captures", obj("IDPROFILE", id, "IDTAG", o.path("ID").getIntValue(), "IDFAV", fav.path("ID").getIntValue(), "DATE", today(),
				"NOTE", 0, "USE", "", "SHAREID", shareId, "SHARENAME", shareName));
	}

	ObjectNode captureOf(ObjectNode u, ObjectNode o) {
		for (ObjectNode c : where("captures", "IDPROFILE", u.path("ID").getIntValue()))
			if (c.path("IDTAG").getIntValue() == o.path("ID").getIntValue())
				return c;
		return null;
	}

	ObjectNode friendship(ObjectNode a, ObjectNode b) {
		int x = a.path("ID").getIntValue(), y = b.path("ID").getIntValue();
		for (JsonNode f : table("friendships"))
			if ((f.path("IDFROM").getIntValue() == x && f.path("IDTO").getIntValue() == y) || (f.path("IDFROM").getIntValue() == y && f.path("IDTO").getIntValue() == x))
				return (ObjectNode) f;
		return null;
	}

	List<ObjectNode> friendsOf(int id) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (JsonNode f : table("friendships"))
			if (f.path("STATUS").getIntValue() == 1 && (f.path("IDFROM").getIntValue() == id || f.path("IDTO").getIntValue() == id))
				list.add((ObjectNode) f);
		return list;
	}

	boolean isStore(JsonNode o) {
		return "STORE".equals(o.path("TYPE").getTextValue());
	}

	ObjectNode place(JsonNode o) {
		return isStore(o) ? find("stores", o.path("IDSTORE").getIntValue()) : find("brands", o.path("IDBRAND").getIntValue());
	}

	static boolean active(JsonNode o, String day) {
		return o.path("START").getTextValue().compareTo(day) <= 0 && day.compareTo(o.path("END").getTextValue()) <= 0;
	}

	// Whether the offer is shown to this user on that day: categories, hidden offers, ranking, sex and age.
	boolean shownTo(ObjectNode o, ObjectNode u, String day) {
		if (!active(o, day))
			return false;
		if (u == null)
			return true;
		int sex = o.path("SEX").getIntValue(), max = o.path("MAXAGE").getIntValue();
		LocalDate birthday = parseDay(u.path("BIRTHDAY").getTextValue());
		int age = birthday == null ? -1 : birthday.until(LocalDate.now()).getYears();
		return !has(u.path("FILTERS"), o.path("IDCAT").getIntValue()) && !has(u.path("HIDDEN"), o.path("ID").getIntValue())
				&& place(o).path("STARS").getIntValue() * 20 >= u.path("RANKING").getIntValue()
				&& (sex == 0 || u.path("SEX").getIntValue() == 0 || sex == u.path("SEX").getIntValue())
				&& (age < 0 || (age >= o.path("MINAGE").getIntValue() && (max == 0 || age <= max)));
	}

	// The point of the request, else the user's last position.
	static double[] at(P p, ObjectNode u) {
		if (p != null && !Double.isNaN(p.r("rLatitude")) && !Double.isNaN(p.r("rLongitude")))
			return new double[] {p.r("rLatitude"), p.r("rLongitude")};
		return u == null ? null : new double[] {u.path("LATITUDE").getDoubleValue(), u.path("LONGITUDE").getDoubleValue()};
	}

	static void moveTo(ObjectNode u, double lat, double lng) {
		if (Double.isNaN(lat) || Double.isNaN(lng))
			return;
		u.put("LATITUDE", lat);
		u.put("LONGITUDE", lng);
		u.put("LASTDATE", today());
		u.put("LASTTIME", LocalDateTime.now().format(TIME));
	}

	ObjectNode nearestCity(double lat, double lng) {
		ObjectNode best = null;
		for (JsonNode c : table("cities"))
			if (best == null || distance(c, lat, lng) < distance(best, lat, lng))
				best = (ObjectNode) c;
		return best;
	}

	String zip(JsonNode city) {
		return city.path("COUNTRY").getTextValue() + " " + city.path("ZIP").getTextValue();
	}

	ObjectNode country(String code) {
		ObjectNode k = findBy("countries", "CODE", code);
		return k != null ? k : obj("CODE", code, "NAME", code, "NAME_EN", code);
	}

	ObjectNode me(P p) {
		return find("profiles", p.n("nID"));
	}

	static String name(JsonNode u) {
		return u.path("NAME").getTextValue().isEmpty() ? u.path("LOGIN").getTextValue() : u.path("NAME").getTextValue();
	}

	static int lang(JsonNode u) {
		return u != null && u.path("LANGUAGE").getIntValue() == 2 ? 2 : 1;
	}

	String msg(JsonNode u, String key, Object... args) {
		return String.format(data.path("messages").path(key).path(lang(u) - 1).getTextValue(), args);
	}

	ArrayNode error(int code, JsonNode u, String key, Object... args) {
		return arr(obj("CODE", code, "DESC", msg(u, key, args)));
	}

	ArrayNode table(String name) {
		return (ArrayNode) data.get(name);
	}

	ObjectNode find(String table, int id) {
		for (JsonNode r : table(table))
			if (r.path("ID").getIntValue() == id)
				return (ObjectNode) r;
		return null;
	}

	ObjectNode findBy(String table, String key, String value) {
		for (JsonNode r : table(table))
			if (r.path(key).getValueAsText().equalsIgnoreCase(value))
				return (ObjectNode) r;
		return null;
	}

	List<ObjectNode> where(String table, String key, int value) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (JsonNode r : table(table))
			if (r.path(key).getIntValue() == value)
				list.add((ObjectNode) r);
		return list;
	}

	ObjectNode insert(String table, ObjectNode r) {
		r.put("ID", nextId(table));
		table(table).add(r);
		return r;
	}

	void remove(String table, JsonNode r) {
		ArrayNode rows = table(table);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i) == r)
				rows.remove(i);
	}

	int nextId(String counter) {
		return lastIds.merge(counter, 1, Integer::sum);
	}

	ObjectNode withDefaults(ObjectNode r, String defaults) {
		for (Iterator<Map.Entry<String, JsonNode>> i = data.path(defaults).getFields(); i.hasNext();) {
			Map.Entry<String, JsonNode> e = i.next();
			if (!r.has(e.getKey()))
				r.put(e.getKey(), e.getValue().isContainerNode() ? M.valueToTree(e.getValue()) : e.getValue());
		}
		return r;
	}

	void namePictures(JsonNode n) {
		if (n.isTextual() && n.getTextValue().matches("[\\w/.-]+\\.(png|jpg|jpeg|gif)"))
			pictures.name(n.getTextValue());
		for (JsonNode child : n)
			namePictures(child);
	}

	static boolean has(JsonNode list, int value) {
		for (JsonNode n : list)
			if (n.getValueAsInt() == value)
				return true;
		return false;
	}

	static String password() {
		return Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
	}

	static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	static String today() {
		return LocalDate.now().format(DAY);
	}

	static String stamp() {
		return LocalDateTime.now().format(STAMP);
	}

	static LocalDate parseDay(String s) {
		try {
			return LocalDate.parse(s, DAY);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static LocalDateTime parseStamp(String s) {
		try {
			return LocalDateTime.parse(s, STAMP);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double distance(JsonNode a, JsonNode b) {
		return distance(a, b.path("LATITUDE").getDoubleValue(), b.path("LONGITUDE").getDoubleValue());
	}

	static double distance(JsonNode a, double lat, double lng) {
		return distance(a.path("LATITUDE").getDoubleValue(), a.path("LONGITUDE").getDoubleValue(), lat, lng);
	}

	// Great-circle distance in metres.
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static ObjectNode obj(Object... keysAndValues) {
		ObjectNode n = F.objectNode();
		for (int i = 0; i < keysAndValues.length; i += 2)
			n.put((String) keysAndValues[i], keysAndValues[i + 1] instanceof JsonNode ? (JsonNode) keysAndValues[i + 1] : M.valueToTree(keysAndValues[i + 1]));
		return n;
	}

	static ArrayNode arr(JsonNode... nodes) {
		ArrayNode a = F.arrayNode();
		for (JsonNode n : nodes)
			a.add(n);
		return a;
	}

	// The parameters of one call, read by name; a parameter whose name is missing is taken at its place in
	// the manager's order when the element there has a name this operation does not know.
	static class P {
		final List<String[]> args;
		final List<String> names;

		P(List<String[]> args, String[] names) {
			this.args = args;
			this.names = Arrays.asList(names);
		}

		String raw(String name) {
			for (String[] a : args)
				if (a[0].equals(name))
					return a[1];
			int i = names.indexOf(name);
			return i >= 0 && i < args.size() && !names.contains(args.get(i)[0]) ? args.get(i)[1] : null;
		}

		String s(String name) {
			String v = raw(name);
			return v == null ? "" : v;
		}

		int n(String name) {
			double v = num(s(name));
			return Double.isNaN(v) ? 0 : (int) v;
		}

		double r(String name) {
			return num(s(name));
		}

		byte[] bytes(String name) {
			try {
				return Base64.getMimeDecoder().decode(s(name));
			} catch (IllegalArgumentException e) {
				return new byte[0];
			}
		}

		static double num(String s) {
			try {
				return Double.parseDouble(s.trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}
}
