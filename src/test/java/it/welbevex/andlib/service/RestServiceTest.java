/*
 * Wires a caller-side RestService (ItemsService), an in-memory items provider, a JSON binder and a
 * uri mapper together. The tests drive them through ServiceHelper against a LocalRestServer. Setup
 * registers the service with the package manager and binds it through a context wrapper that makes
 * service intents explicit, then retains the helper. outcome() feeds every started service intent
 * to the controller and waits for the listener's answer. The tests check that list, insert,
 * update, get and delete keep the provider's rows in step with the server's replies, and that a
 * failed POST removes its row while a failed DELETE keeps it. They also check that releasing,
 * restarting or starting the service without a client still runs the requests without crashing.
 */
package it.welbevex.andlib.service;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import it.welbevex.andlib.content.DefaultResourceRappresentationBinder;
import it.welbevex.andlib.net.LocalRestServer;
import it.welbevex.andlib.net.RestIntent;
import it.welbevex.andlib.net.RestUriMapper;
import it.welbevex.andlib.processor.Processor;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A caller's RestService, provider, binder and uri mapper, reached through ServiceHelper */
@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {

	static final String AUTHORITY = "it.welbevex.andlib.test.items";
	/**
	 * ITEMS has one path segment; the mapper and provider treat a two-segment uri (items/ROW) as a
	 * single row.
	 */
	static final Uri ITEMS = Uri.parse("content://" + AUTHORITY + "/items");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Results are queued as "ok <uri>" or "error <message>", and outcome() takes one at a time.
	 */
	private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
	private final ServiceHelper.ServiceHelperListener listener = new ServiceHelper.ServiceHelperListener() {
		@Override
		public void onResult(int requestId, Uri result) {
			outcomes.add("ok " + result);
		}

		@Override
		public void onError(int requestId, String message) {
			outcomes.add("error " + message);
		}
	};
	private LocalRestServer server;
	private ServiceController<ItemsService> service;
	private ServiceHelper helper;
	private ItemsProvider provider;

	@Before
	public void bindTheService() throws Exception {
		server = new LocalRestServer();
		// server.uri("") is the base address; the mapper resolves the "/items" paths against it.
		ItemsService.server = server.uri("");
		provider = Robolectric.setupContentProvider(ItemsProvider.class, AUTHORITY);
		// What the caller's manifest gives: the service that answers REST_ACTION
		ComponentName component = new ComponentName(app, ItemsService.class);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		// Two filters are registered because an intent carrying a content uri matches only a
		// filter that names the content scheme, while one without data matches the plain filter.
		IntentFilter withData = new IntentFilter(RestIntent.REST_ACTION);
		withData.addDataScheme("content");
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(RestIntent.REST_ACTION));
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, withData);
		helper = new ServiceHelper(new ContextWrapper(app) {
			// A current platform resolves a service intent that names its package; Robolectric wants a component
			@Override
			public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
				return super.bindService(explicit(intent), connection, flags);
			}

			@Override
			public ComponentName startService(Intent intent) {
				return super.startService(explicit(intent));
			}
		});
		createAndBind();
	}

	/** A new ItemsService, bound through the helper */
	private void createAndBind() {
		service = Robolectric.buildService(ItemsService.class).create();
		// Binding to this component hands back this binder, so the helper talks to the instance
		// this controller drives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ItemsService.class), service.get().onBind(null));
		helper.retain();
		// Idling lets the bind's connection callback run before the test makes any request.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void release() {
		helper.release();
		server.stop();
	}

	@Test
	public void everyOperationKeepsTheProviderInStepWithTheServer() throws Exception {
		server.reply("GET /items", 200, "[{\"id\":1,\"name\":\"Elena\"},{\"id\":2,\"name\":\"Stefan\"}]");
		helper.list(ITEMS, listener);
		assertEquals("ok " + ITEMS, outcome());
		// Each row prints as id, name and status, and a null status prints as nothing, hence the
		// trailing space.
		assertEquals("[1 Elena , 2 Stefan ]", rows());

		server.reply("POST /items", 200, "{\"id\":3}");
		helper.insert(item("Damon"), ITEMS, listener);
		Uri damon = Uri.withAppendedPath(ITEMS, "3");
		// items/3 addresses the row by _id; it matches because the third row in the fresh table
		// gets _id 3, while the mapper uses the id column, also 3, to build /items/3.
		assertEquals("ok " + damon, outcome());
		assertEquals("[1 Elena , 2 Stefan , 3 Damon ]", rows());

		server.reply("PUT /items/3", 200, "");
		helper.update(item("Damon S"), damon, listener);
		assertEquals("ok " + damon, outcome());
		assertEquals("[1 Elena , 2 Stefan , 3 Damon S ]", rows());

		server.reply("GET /items/3", 200, "{\"id\":3,\"name\":\"Damon Salvatore\"}");
		helper.get(damon, listener);
		assertEquals("ok " + damon, outcome());
		assertEquals("[1 Elena , 2 Stefan , 3 Damon Salvatore ]", rows());
		// Every cursor the provider handed out, the get's lookup too, is closed
		for (Cursor lookup : provider.cursors) {
			assertTrue(lookup.isClosed());
		}

		server.reply("DELETE /items/3", 200, "");
		helper.delete(damon, listener);
		assertEquals("ok " + damon, outcome());
		assertEquals("[1 Elena , 2 Stefan ]", rows());
		// The PUT sends the updated name with its space encoded as '+', and the GETs and DELETE
		// have empty bodies.
		assertEquals(List.of("GET /items ", "POST /items name=Damon", "PUT /items/3 name=Damon+S", "GET /items/3 ",
				"DELETE /items/3 "), server.requests);
	}

	@Test
	public void aFailedPostRemovesTheLocalRow() throws Exception {
		server.reply("POST /items", 500, "down");
		helper.insert(item("Klaus"), ITEMS, listener);
		assertEquals("error Http response had status code :500", outcome());
		// The row stored locally before the POST is gone after the 500, leaving the table empty.
		assertEquals("[]", rows());
	}

	@Test
	public void aRequestLeftPendingAtTheLastReleaseHoldsNoUri() throws Exception {
		server.reply("GET /items", 200, "[{\"id\":1,\"name\":\"Elena\"}]");
		helper.list(ITEMS, listener);
		helper.release();
		// The list runs while no callback is registered: its result reaches no one
		Intent started;
		// The started intents are fed to the service by hand, since nothing else delivers them.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service.withIntent(started).startCommand(0, 0);
		}
		// The wait is on the provider's rows, because no listener receives this result.
		awaitRows("[1 Elena ]");
		helper.retain();
		shadowOf(getMainLooper()).idle();
		// A list made after retaining again still reaches the listener, so the request left
		// pending earlier does not block it.
		helper.list(ITEMS, listener);
		assertEquals("ok " + ITEMS, outcome());
	}

	@Test
	public void aServiceStartedWithoutAClientRunsItsRequestAndStops() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected rather than ending the run, so a
		// worker failing with no bound client shows up in crashes; the finally block puts the old
		// handler back.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			server.reply("GET /items", 200, "[{\"id\":1,\"name\":\"Elena\"}]");
			ServiceController<ItemsService> started = Robolectric.buildService(ItemsService.class,
					RestIntent.Builder.createListIntent(1, ITEMS)).create().startCommand(0, 0);
			awaitRows("[1 Elena ]");
			started.destroy();
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void aListMatchesRowsOnTheResourceIdColumnASubclassNames() throws Exception {
		ContentValues elena = item("Elena");
		// The row is preset with _id 1; the subclass's binder stores the server's id as _id and
		// matches rows on that column.
		elena.put("_id", 1);
		app.getContentResolver().insert(ITEMS, elena);
		server.reply("GET /items", 200, "[{\"id\":1,\"name\":\"Elena G\"}]");
		// The server's id is kept as the row's _id
		Processor processor = new Processor(app.getContentResolver(), new ItemsBinder() {
			@Override
			public ContentValues getContentValues(Object resource) {
				ContentValues values = super.getContentValues(resource);
				values.put("_id", values.getAsInteger("id"));
				values.remove("id");
				return values;
			}
		}, new ItemsUriMapper()) {
			@Override
			protected String getResourceIdColumnName() {
				return "_id";
			}
		};
		processor.list(1, ITEMS, new Processor.ProcessorListener() {
			@Override
			public void onResult(int requestId, Object result) {
				listener.onResult(requestId, (Uri) result);
			}

			@Override
			public void onError(int requestId, Exception error) {
				listener.onError(requestId, error.getMessage());
			}
		});
		assertEquals("ok " + ITEMS, outcome());
		// A single row means the _id 1 row was updated rather than a second one added; its id
		// column was never set and prints as 0.
		assertEquals("[0 Elena G ]", rows());
	}

	@Test
	public void aServiceStoppedAndStartedAgainStillReports() throws Exception {
		helper.release();
		// The old service is released and destroyed first, so a freshly created instance must
		// still report to the helper.
		service.destroy();
		createAndBind();
		server.reply("GET /items", 200, "[{\"id\":1,\"name\":\"Elena\"}]");
		helper.list(ITEMS, listener);
		assertEquals("ok " + ITEMS, outcome());
	}

	private Intent explicit(Intent intent) {
		// This mirrors the platform rule that a service intent must name its package; the
		// component is then resolved from the registered filters and set so Robolectric can start
		// or bind it.
		if (intent.getPackage() == null) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
		}
		ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		return new Intent(intent).setClassName(info.packageName, info.name);
	}

	@Test
	public void aFailedDeleteKeepsTheLocalRow() throws Exception {
		ContentValues bonnie = item("Bonnie");
		bonnie.put("id", 7);
		Uri row = app.getContentResolver().insert(ITEMS, bonnie);
		// The row's uri ends in its _id, but the mapper reads the id column, 7, so the request is
		// DELETE /items/7; with no reply set the server answers 404 and the row stays.
		helper.delete(row, listener);
		assertEquals("error Http response had status code :404", outcome());
		assertEquals("[7 Bonnie ]", rows());
		assertEquals(List.of("DELETE /items/7 "), server.requests);
	}

	/** Plays the system for the started intents, then waits for the listener */
	private String outcome() throws InterruptedException {
		Intent started;
		// Started services are queued on the shadow application; each intent is handed to the same
		// controller's onStartCommand.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service.withIntent(started).startCommand(0, 0);
		}
		long deadline = System.currentTimeMillis() + 10000;
		String outcome;
		// Polls in 10 ms steps, idling the main looper between them because listener calls are
		// posted there; returns null after 10 s.
		while ((outcome = outcomes.poll(10, MILLISECONDS)) == null && System.currentTimeMillis() < deadline) {
			shadowOf(getMainLooper()).idle();
		}
		return outcome;
	}

	/** Waits for the provider to hold rows, then a little for the request's result to go out */
	private void awaitRows(String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!expected.equals(rows()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// The extra 200 ms lets the request finish sending its result after the rows have landed.
		Thread.sleep(200);
	}

	private String rows() {
		List<String> rows = new ArrayList<>();
		// ITEMS has one segment, so the provider adds no _id filter and every row is returned,
		// ordered by the id column.
		try (Cursor cursor = app.getContentResolver().query(ITEMS, null, null, null, "id")) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getInt(cursor.getColumnIndex("id")) + " " + cursor.getString(cursor.getColumnIndex("name"))
						+ " " + cursor.getString(cursor.getColumnIndex("status")));
			}
		}
		// Blanks every null status; the same replace would also remove the text "null" from a
		// name.
		return rows.toString().replace("null", "");
	}

	private static ContentValues item(String name) {
		ContentValues item = new ContentValues();
		item.put("name", name);
		return item;
	}

	/** The caller's service: its Processor over the caller's provider, binder and uri mapper */
	public static class ItemsService extends RestService {
		/**
		 * Static because the service instance is created for the test, not by it; setup sets it
		 * before each test.
		 */
		static URI server;
		private Processor processor;

		@Override
		public Processor getProcessor() {
			// Built lazily once per service instance, when getContentResolver can be called.
			if (processor == null) {
				processor = new Processor(getContentResolver(), new ItemsBinder(), new ItemsUriMapper());
			}
			return processor;
		}
	}

	/** Items as JSON on the server, as ContentValues in the app */
	static class ItemsBinder extends DefaultResourceRappresentationBinder {
		@Override
		public Object fromRappresentation(Object json) throws Exception {
			return item(new JSONObject((String) json));
		}

		@Override
		public List fromRappresentationList(Object json) throws Exception {
			JSONArray array = new JSONArray((String) json);
			List<ContentValues> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				items.add(item(array.getJSONObject(i)));
			}
			return items;
		}

		@Override
		public Integer getIdFromRappresentation(Object json) throws Exception {
			// Reads the id from a response body, so {"id":3} from the POST gives 3.
			return new JSONObject((String) json).getInt("id");
		}

		@Override
		public Integer getIdFromResource(Object resource) {
			return ((ContentValues) resource).getAsInteger("id");
		}

		@Override
		public Map<String, String> asParams(Object resource) {
			Map<String, String> params = new HashMap<>();
			// Only the name is sent as a parameter; the id travels in the url built by the mapper.
			add(params, "name", ((ContentValues) resource).get("name"));
			return params;
		}

		@Override
		public ContentValues getContentValues(Object resource) {
			// Returns a copy, so changes to the values never touch the resource object.
			return new ContentValues((ContentValues) resource);
		}

		private static ContentValues item(JSONObject json) throws Exception {
			ContentValues item = new ContentValues();
			item.put("id", json.getInt("id"));
			item.put("name", json.getString("name"));
			return item;
		}
	}

	/** content://.../items/ROW is the server's /items/ID, the id read from the row */
	static class ItemsUriMapper implements RestUriMapper {
		@Override
		public Uri fromURI(URI uri, ContentResolver contentResolver) {
			return Uri.parse("content://" + AUTHORITY + uri.getPath());
		}

		@Override
		public URI fromUri(Uri uri, ContentResolver contentResolver) {
			if (uri.getPathSegments().size() < 2) {
				// A one-segment uri is the collection, which maps to the POST address /items.
				return getPostURI();
			}
			// A row uri is mapped through the row's id column rather than its _id: a row with _id
			// 1 and id 7 maps to /items/7.
			try (Cursor row = contentResolver.query(uri, new String[] { getColumnIdName() }, null, null, null)) {
				row.moveToFirst();
				return ItemsService.server.resolve("/items/" + row.getInt(0));
			}
		}

		@Override
		public URI getPostURI() {
			return ItemsService.server.resolve("/items");
		}

		@Override
		public String getColumnIdName() {
			return "id";
		}
	}

	/** The caller's provider: one table, items/ROW selects a row by _id */
	public static class ItemsProvider extends ContentProvider {
		private SQLiteDatabase db;
		/**
		 * Every cursor handed out is kept so a test can check that all of them were closed.
		 */
		final List<Cursor> cursors = new CopyOnWriteArrayList<>();

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so each provider instance starts empty.
			db = SQLiteDatabase.create(null);
			// _id keys the content uris and id holds the server's id; rows() reads id, name and
			// status.
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, id INTEGER, name TEXT, status TEXT, REQUEST_ID INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor cursor = db.query("items", projection, where(uri, selection), args(uri, args), null, null, order);
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The passed uri is ignored, and the result is always ITEMS plus the new rowid, for
			// example items/3.
			return ContentUris.withAppendedId(ITEMS, db.insert("items", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("items", values, where(uri, selection), args(uri, args));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("items", where(uri, selection), args(uri, args));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		private static String where(Uri uri, String selection) {
			// For items/ROW, "_id=?" is ANDed onto the caller's selection; args() appends ROW
			// last, so it fills that placeholder.
			return uri.getPathSegments().size() < 2 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
		}

		private static String[] args(Uri uri, String[] args) {
			return uri.getPathSegments().size() < 2 ? args
					: DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
		}
	}
}
