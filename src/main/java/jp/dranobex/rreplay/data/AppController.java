/*
 * Holds the per-request controller state. On construction it parses the request path into
 * settings, loads the user, user-state and item-1 rows, recovers action points from elapsed time,
 * saves them when they changed, and fills the params map that views read. Handlers then read
 * inputs through the get*Param methods, which also copy each value into params. A handler finishes
 * in one of three ways: renderView puts a layout plus action template into location, renderResult
 * puts a JSON result there, or a redirect method sets statusCode and location and then unwinds
 * with an undeclared exception.
 */
package jp.dranobex.rreplay.data;

public class AppController extends BaseController {
	/**
	 * Stays 0 until a redirect sets it: redirect uses 302, and redirectWithStatus uses the code it
	 * is given.
	 */
	public int statusCode;
	/**
	 * Carries the response text: rendered HTML from renderView, JSON from setBody, or the redirect
	 * target.
	 */
	public String location;
	/**
	 * Values parsed from the request path, read by the get*Param methods and, for the
	 * '/controller' and '/action' keys, by renderView.
	 */
	protected JsonObject settings;
	protected String layoutName;
	protected String controllerName;
	protected JsonObject params;

	public JsonObject user;
	public JsonObject userState;
	public JsonObject userItem;
	public int itemCount;
	public StateService stateService;
	public UserRecord userRecord;
	public ItemRepository itemRepository;

	public AppController(DbHelper context, String path) {
		super(context);

		statusCode = 0;
		location = "";
		layoutName = "default";
		controllerName = "";

		settings = parseUrl(path);
		params = new JsonObject();
		user = getUserTable().findOne("");
		userState = getUserStateTable().findOne("");
		// The user_items row with item_id 1, the same id exposed below as ITEM_ID_LOVE; its
		// UserItem.num becomes itemCount and love_num.
		userItem = getUserItemTable().findOne("item_id=1");
		itemCount = userItem.getNestedInt("UserItem", "num");
		putParam("loveInfo", userItem);
		putParam("love_num", Integer.toString(itemCount));
		if (!isBlank(userState)) {
			// Shadows the field: from here on, userState is the nested UserState object whose
			// values are edited and saved.
			JsonObject userState = this.userState.getObject("UserState");
			int now = currentTime();
			int dtLastRecovery = parseDateTime(userState.getString("dt_last_recovery"));
			if (isBlank(dtLastRecovery)) {
				// A missing last-recovery time counts as now, so no points are recovered on this
				// pass.
				dtLastRecovery = now;
			}
			boolean changed = false;
			int newActionNum;
			// Example: action_num 3, action_max 5, last recovery at now-3000. The loop adds one
			// point and moves the stamp to now-120, then stops because now-120+2880 > now, which
			// leaves rest_time at 2760.
			if (userState.getInt("action_num") < userState.getInt("action_max")) {
				// one action point is recovered per elapsed interval of 2880
				newActionNum = userState.getInt("action_num");
				while (newActionNum < userState.getInt("action_max")) {
					if (dtLastRecovery + 2880 > now) {
						break;
					}
					++newActionNum;
					dtLastRecovery = dtLastRecovery + 2880;
				}

				if (userState.getInt("action_num") != newActionNum) {
					// On reaching the cap the clock restarts at now, so time spent full is not
					// carried forward. For example, going from 3 to 5 starting at now-6000 ends
					// with rest_time 2880.
					if (newActionNum == userState.getInt("action_max")) {
						dtLastRecovery = now;
					}
					userState.setValue("action_num", newActionNum);
					userState.setValue("dt_last_recovery", formatTimestamp(dtLastRecovery));
					changed = true;
				}
			}

			// Computed even when no recovery ran, from the stored or defaulted last-recovery time;
			// the update below names only action_num and dt_last_recovery.
			int rest_time = 2880 - (now - dtLastRecovery);
			userState.setValue("life_rest_time", rest_time);
			userState.setValue("life_recovery_time", dtLastRecovery);
			userState.setValue("life_interval_time", 2880);

			if (changed) {
				// Written only when a point was recovered, so an unchanged request issues no
				// UPDATE.
				getUserStateTable().updateWhere(userState, "", "action_num,dt_last_recovery");
			}
		}

		params.setValue("ITEM_ID_LOVE", 1);
		params.setValue("ITEM_ID_ALARM", 4);
		params.setValue("ITEM_ID_TIMEWARP", 8);
		params.setValue("ITEM_ID_REPLAY_NOTE", 3);
		params.setValue("ITEM_ID_REPLAY_MEMO", 2);
		// Random value with bounds 0 and 65536 (1 << 16).
		params.setValue("rand", randomBetween(0, 1 << 16));
		params.setValue("script_action", "script_redirect");

		// Built last, after every field above is set, since each receives this controller.
		stateService = new StateService(this);
		userRecord = new UserRecord(this);
		itemRepository = new ItemRepository(this);
	}

	public String handleRequest() {
		return "";
	}

	/**
	 * Integers are stored as decimal strings, so 5 becomes "5"; anything else is stored as given,
	 * and the direct params.setValue calls skip this conversion.
	 */
	public final void putParam(String key, Object value) {
		if (value instanceof Integer) {
			String s = Integer.toString((Integer)value);
			params.setValue(key, s);
		}
		else {
			params.setValue(key, value);
		}
	}

	protected final void renderResult(JsonObject res, boolean ok) {
		if (ok) {
			res.putNested("Result", "result", "OK");
		}
		else {
			res.putNested("Result", "result", "NG");
		}
		setBody(res);
	}

	/**
	 * Takes the settings value when the key is present, else def, and records the chosen value in
	 * params as a string so templates can show it.
	 */
	public final int getIntParam(String key, int def) {
		if (settings.containsKey(key)) {
			def = settings.getInt(key);
		}
		params.setValue(key, Integer.toString(def));
		return def;
	}

	protected final void renderOk(JsonObject res) {
		renderResult(res, true);
	}

	public final String getStringParam(String key, String def) {
		if (settings.containsKey(key)) {
			def = settings.getString(key);
		}
		params.setValue(key, def);
		return def;
	}

	/**
	 * Never returns normally: after setting the status and a 'Location:'-prefixed target, it
	 * throws an Exception that callers have not declared, so code after the call does not run.
	 */
	public final void redirectWithStatus(String body, int statusCode) {
		this.statusCode = statusCode;
		this.location = "Location:" + body;
		// rethrow does the throwing itself; the outer throw only tells the compiler this path
		// ends.
		throw rethrow(new Exception("Location"));
	}

	protected final void setBody(JsonObject res) {
		location = res.toJson();
	}

	public final String getParam(String name) {
		return getStringParam(name, "");
	}

	public final void redirect(String url) {
		this.statusCode = 302;
		this.location = url;
		throw rethrow(new Exception("Location"));
	}

	/**
	 * A blank name keeps the current layout, which starts as 'default'; passing null to renderView
	 * takes the action from settings.
	 */
	protected final void renderWithLayout(String layoutName) {
		if (!isBlank(layoutName)) {
			this.layoutName = layoutName;
		}
		renderView(null);
	}

	protected final void renderView(String viewName) {
		// controllerName is filled lazily from '/controller' and is also used for the background
		// image path.
		if (isBlank(controllerName)) {
			controllerName = settings.getString("/controller");
		}
		putParam("background", "/img/bg/bg_" + this.controllerName + ".png");
		String rootUrl = context.webRootUrl;
		String bgUrl   = context.bgUrl;
		params.setValue("userInfo", user);
		params.setValue("userState", userState);
		params.setValue("background", controllerName);
		String controller = settings.getString("/controller");
		String action = isBlank(viewName) ? settings.getString("/action") : viewName;
		// The layout renders first. Its literal content_for_layout is then replaced by the action
		// view, taken as plain text.
		location = new ElementTemplate(context, "/layouts/" + layoutName, params).render();
		String content = new ElementTemplate(context, "/" + controller + "/" + action, params).render();
		location = location.replace("content_for_layout", content);
		// Turning '/img/' into 'img/' first means both spellings end up as rootUrl + '/img/' with
		// a single slash.
		location = location.replaceAll("\\/img\\/", "img\\/");
		location = location.replaceAll("img\\/", rootUrl + "\\/img\\/");
		// The EVENT_CG_DIR placeholder in templates is swapped for the context's bgUrl.
		location = location.replaceAll("EVENT_CG_DIR", bgUrl);
		location = location.replaceAll("css\\/", rootUrl + "\\/css\\/");
		location = location.replaceAll("js\\/", rootUrl + "\\/js\\/");
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites and the cast is erased at runtime, so
		// the checked Exception escapes unchanged with no throws clause.
		throw (T) thrown;
	}
}
