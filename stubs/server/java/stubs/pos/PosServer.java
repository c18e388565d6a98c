/*
 * Serves an HTTP API on the loopback address only, answering each path under /dstwcf/ from a table
 * of handlers that register() fills at start-up. The query string and any JSON body are merged
 * into one map of text parameters, with body keys overriding query keys of the same name. Handlers
 * run one at a time under the instance's lock, each with the per-device record chosen by deviceid.
 * Articles, tables, customers and tariffs are read once from the JSON data file, while sales,
 * device locks and payments exist only in memory. A sale is keyed by type, number, establishment
 * and sub-order, and select, release and releaseExcept keep its device lock and its removal once
 * empty consistent across every operation.
 */
package stubs.pos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN, not part of the app: a small working replacement for the restaurant's POS server (the
 * "dstwcf" service the app calls at http://ip:port/dstwcf/Path), for running the app and its tests
 * without the real server. Built only on the JDK's com.sun.net.httpserver and Gson.
 *
 * Start: java stubs.pos.PosServer [port [data-file]]. It listens on 127.0.0.1 only, port 8081 by
 * default (the address the app uses when nothing is configured).
 *
 * Data file: the second argument when given; otherwise stubs/server/pos-data.json relative to the
 * working directory (the project root). It seeds the configuration, courses, currencies, employees,
 * floors and tables, hotel floors and rooms, customers, the article tree with tariffs, option and
 * modifier lists, menus, pieces, promotions, shortcuts, printers, kitchen texts, payment methods and
 * pre-orders. Everything else (sales, locks, payments) lives in memory and is lost on exit.
 *
 * Licence: StartApplication, SerialIdOk and IsLite are the real server's licence answers. This
 * stand-in always refuses them: StartApplication answers 0, every SerialIdOk is false and IsLite
 * answers true. Nothing turns that off.
 *
 * Sales: selecting a table, sub-order, room or customer opens or resumes its sale and locks it to
 * the device (deviceid) until FreeTableLock, or until the action that closes the register: MakeSend
 * with emptySaleAfter (the sale keeps its lines, the device lets go of it), MakePackingslip,
 * ProcessPayment (closes the sale), CancelSaleStep2 or a finished transfer. A sale without lines is
 * dropped once no device holds it. Table state: 0 free, 1 occupied, 2 every line on a pre-ticket.
 */
public class PosServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String BASE = "/dstwcf/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("POS stand-in listening on http://127.0.0.1:" + port + BASE);
    }

    /** Starts a server on 127.0.0.1:port; data null = the default look-up described above. */
    public static HttpServer start(int port, Path data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PosServer pos = new PosServer(loadData(data));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE, pos::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pos-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http;
    }

    static JsonObject loadData(Path path) throws IOException {
        if (path == null) path = Paths.get("stubs/server/pos-data.json");
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- model

    /** Same field names as the app's FreezeSalesOrderLine, so Gson reads and writes it directly. */
    static class Line {
        int IdLine, Article, CourseNumber, Menu, Piece, Weight, NumMaxOptions;
        int PromoHeader = -1;
        String Description = "", TextFreeModifier;
        double Quantity, Price, PieceDiscount, WeightPrice, Litre;
        boolean MenuPart, Invited, Printed, PrintedInKitchen, DefaultProductPerCustomer;
        Mod[] Modifiers = new Mod[0];
        Opt[] Options = new Opt[0];

        double total() {
            if (Invited) return 0;
            double unit = Price;
            for (Opt o : Options) unit += o.Price;
            return unit * Quantity;
        }
    }

    static class Mod {
        int IdLine, Modifier, GroupId;
        String Description = "";
        boolean UseWithWithout, IsWith;
    }

    static class Opt {
        int IdLine, Number, Article;
        String Description = "";
        double Price;
        Tar[] tariff = new Tar[0];
    }

    static class Tar {
        int Number;
        double Price;
    }

    static class Sale {
        final int type, number, est, sub; // type 0 table, 1 customer, 5 room (number = room line)
        int tariff, members, diner, nextId = 1;
        String name = "";
        boolean tip;
        Device lock;
        List<Line> lines = new ArrayList<>();

        Sale(int type, int number, int est, int sub, int tariff) {
            this.type = type; this.number = number; this.est = est; this.sub = sub; this.tariff = tariff;
        }

        Line line(int id) {
            for (Line l : lines) if (l.IdLine == id) return l;
            return null;
        }

        double total() {
            double t = 0;
            for (Line l : lines) t += l.total();
            return round(t);
        }

        int state() {
            if (lines.isEmpty()) return 0;
            for (Line l : lines) if (!l.Printed) return 1;
            return 2;
        }
    }

    static class Device {
        JsonObject employee;
        Sale current, selected, last;
        int subTable;
        boolean imagesLoaded;
        List<Map<String, Object>> pays = new ArrayList<>();
    }

    /** A reply sent as bare text (StartApplication, CheckRolePassword). */
    static class Raw {
        final String text;
        Raw(String text) { this.text = text; }
    }

    interface Op { Object run(Device d, P p); }

    /** Request parameters (GET query or POST body), all as text. */
    static class P {
        final Map<String, String> m;
        P(Map<String, String> m) { this.m = m; }

        boolean has(String k) { return m.containsKey(k); }
        String s(String k) { String v = m.get(k); return v == null ? "" : v; }
        double d(String k) { try { return Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
        int i(String k) { return (int) d(k); }
        boolean b(String k) { String v = s(k).trim(); return v.equalsIgnoreCase("true") || v.equals("1"); }

        List<Integer> ints(String k) {
            List<Integer> r = new ArrayList<>();
            for (String x : s(k).split(",")) if (!x.isBlank()) r.add((int) Double.parseDouble(x.trim()));
            return r;
        }

        List<Line> lines(String k) {
            if (s(k).isBlank()) return new ArrayList<>();
            List<Line> r = GSON.fromJson(s(k), new TypeToken<List<Line>>() {}.getType());
            for (Line l : r) fix(l);
            return r;
        }
    }

    final JsonObject data, server, config;
    final Map<Integer, JsonObject> articles = new LinkedHashMap<>(), optionLists = new HashMap<>(),
            modifierLists = new HashMap<>(), employees = new LinkedHashMap<>(), tables = new LinkedHashMap<>(),
            tableFloor = new HashMap<>(), rooms = new LinkedHashMap<>();
    final Map<String, JsonObject> customers = new LinkedHashMap<>();
    final TreeSet<Integer> tariffs = new TreeSet<>();
    final List<JsonObject> preorders = new ArrayList<>();
    final Map<String, Sale> sales = new LinkedHashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, String> images = new HashMap<>();
    final Map<String, Op> ops = new HashMap<>();
    int ticketNumber;

    PosServer(JsonObject data) {
        this.data = data;
        server = data.getAsJsonObject("server");
        config = data.getAsJsonObject("configuration");
        for (JsonObject a : list("articles")) {
            articles.put(gi(a, "Number"), a);
            addTariffs(a.get("Tar"));
            for (JsonObject pc : objs(a.get("Pieces"))) addTariffs(pc.get("Tar"));
        }
        for (JsonObject o : list("optionLists")) {
            optionLists.put(gi(o, "Number"), o);
            for (JsonObject a : objs(o.get("Articles"))) addTariffs(a.get("Tar"));
        }
        for (JsonObject o : list("modifierLists")) modifierLists.put(gi(o, "Number"), o);
        for (JsonObject e : list("employees")) employees.put(gi(e, "Number"), e);
        for (JsonObject f : list("floors"))
            for (JsonObject t : objs(f.get("Tables"))) {
                tables.put(gi(t, "Number"), t);
                tableFloor.put(gi(t, "Number"), f);
                tariffs.add(gi(t, "Tariff"));
            }
        for (JsonObject f : list("hotelFloors"))
            for (JsonObject r : objs(f.get("Rooms"))) rooms.put(gi(r, "Line"), r);
        for (JsonObject c : list("customers")) {
            customers.put(gi(c, "Number") + "/" + gi(c, "Establishment"), c);
            tariffs.add(gi(c, "Tariff"));
        }
        tariffs.add(gi(server, "DefaultTariff"));
        tariffs.add(gi(server, "RoomTariff"));
        preorders.addAll(list("preorders"));
        register();
    }

    // ---------------------------------------------------------------- transport

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String text;
        boolean json = true;
        try {
            String path = ex.getRequestURI().getRawPath().substring(BASE.length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> params = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq < 0) params.put(decode(kv), "");
                    else params.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
                }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (!body.isBlank())
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString()
                            : e.getValue().isJsonNull() ? "" : e.getValue().toString());
            Op op = ops.get(path);
            if (op == null) {
                status = 404;
                text = "Unknown path: " + path;
                json = false;
            } else {
                Object reply;
                synchronized (this) {
                    reply = op.run(device(params.get("deviceid")), new P(params));
                }
                json = !(reply instanceof Raw);
                text = json ? GSON.toJson(reply) : ((Raw) reply).text;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            text = String.valueOf(e);
            json = false;
        }
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    Device device(String id) {
        return devices.computeIfAbsent(id == null ? "" : id, k -> new Device());
    }

    void op(String path, Op op) { ops.put(path, op); }

    // ---------------------------------------------------------------- dispatch table

    void register() {
        // start-up and configuration
        op("StartApplication", (d, p) -> new Raw("0")); // licence refused, always
        op("IsLite", (d, p) -> true);                    // licence refused, always
        op("CheckPassword", (d, p) -> p.s("message").equals(gs(server, "MasterPassword")));
        op("ReadConfiguration", (d, p) -> {
            JsonObject c = config.deepCopy();
            c.addProperty("Result", 1);
            c.addProperty("Description", gs(server, "TicketHeader"));
            c.addProperty("SerialIdOk", false);
            return c;
        });
        op("ReadDinnerPassNames", (d, p) -> {
            List<String> r = new ArrayList<>();
            for (JsonElement e : arr(data, "courses")) r.add(e.getAsString());
            while (r.size() < 8) r.add("");
            return r.subList(0, 8);
        });
        op("ReadDinnerPassPlates", (d, p) -> {
            List<Integer> r = new ArrayList<>();
            for (JsonElement e : arr(data, "coursePlates")) r.add(e.getAsInt());
            while (r.size() < 8) r.add(0);
            return r.subList(0, 8);
        });
        op("CheckToLoadImages", (d, p) -> !d.imagesLoaded);
        op("SetArticlesLoaded", (d, p) -> d.imagesLoaded = true);
        op("GetArticleImagesList", (d, p) -> new ArrayList<>(articles.keySet()));
        op("GetArticleImage", (d, p) -> {
            JsonObject a = articles.get(p.i("article"));
            if (a == null) return null;
            return map("Number", gi(a, "Number"), "Image", image("a" + gi(a, "Number"), color(gs(a, "BackColor"), Color.LIGHT_GRAY)));
        });
        op("GetEmployees", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject e : employees.values())
                r.add(map("Number", gi(e, "Number"), "Image", image("e" + gi(e, "Number"), Color.getHSBColor(gi(e, "Number") * 0.27f, 0.4f, 0.9f)),
                        "EmployeeNotPermissions", e.has("Permissions") ? e.get("Permissions") : new JsonArray()));
            return r;
        });
        op("GetShortCuts", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject s : list("shortcuts")) {
                JsonObject a = articles.get(gi(s, "Article"));
                if (a == null) continue;
                JsonObject n = node(a, p.b("modeoffline"));
                r.add(map("Position", gi(s, "Position"), "Description1", gs(n, "Description1"), "Description2", gs(n, "Description2"), "Article", n));
            }
            return r;
        });
        op("GetModifierLists", (d, p) -> list("modifierLists"));
        op("GetOptionLists", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject o : list("optionLists")) {
                JsonObject c = o.deepCopy();
                JsonArray as = new JsonArray();
                for (JsonObject a : objs(o.get("Articles"))) as.add(optionArticle(a));
                c.add("Articles", as);
                r.add(c);
            }
            return r;
        });
        op("GetArticleFolder", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject a : articles.values())
                if (gi(a, "Parent") == p.i("folder")) r.add(node(a, p.b("modeoffline")));
            return r;
        });
        op("GetCurrencyList", (d, p) -> list("currencies"));
        op("GetCurrentSession", (d, p) -> gri(gi(server, "Session"), 0, ""));
        op("ExitApplication", (d, p) -> {
            release(d);
            return true;
        });
        op("CheckAvailability", (d, p) -> availability(cur(d)));

        // employees
        op("GetEmployeeList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject e : employees.values()) r.add(gr(gi(e, "Number"), gs(e, "Name")));
            return r;
        });
        op("SelectEmployee", (d, p) -> {
            for (JsonObject e : employees.values())
                if (gs(e, "Code").equals(p.s("number"))) return login(d, e);
            return gr(0, "Unknown employee code");
        });
        op("SelectEmployeeFromList", (d, p) -> {
            JsonObject e = employees.get(p.i("number"));
            return e == null ? gr(0, "Unknown employee") : login(d, e);
        });
        op("SelectTypeHasp", (d, p) -> hotel(gr(1, "")));
        op("CheckRolePassword", (d, p) -> {
            for (JsonObject e : employees.values())
                for (JsonObject pm : objs(e.get("Permissions")))
                    if (gi(pm, "RightGroup") == p.i("rightGroup") && gs(pm, "Password").equals(p.s("password")))
                        return new Raw("true");
            return new Raw("false");
        });

        // floors, tables, rooms, customers: opening sales
        op("GetFloorList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject f : list("floors")) r.add(gr(gi(f, "Number"), gs(f, "Name")));
            return r;
        });
        op("GetTableList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject t : tables.values())
                if (gi(tableFloor.get(gi(t, "Number")), "Number") == p.i("floor")) r.addAll(tableEntries(t, false));
            return r;
        });
        op("GetOpenTableList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject t : tables.values()) r.addAll(tableEntries(t, true));
            return r;
        });
        op("SelectTableToSale", this::selectTable);
        op("SelectTableAndSubToSale", (d, p) -> {
            JsonObject t = tables.get(p.i("number"));
            if (t == null) return table(0, "Table " + p.i("number") + " does not exist", 0, 0, false, null);
            Sale s = select(d, 0, p.i("number"), 0, p.i("suborder"), gi(t, "Tariff"));
            return s == null ? inUse("Table " + p.i("number")) : table(s.number, gs(t, "Name"), s.tariff, s.sub, false, s);
        });
        op("SelectSubOrderSale", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (Sale s : openSales(0, d.subTable))
                r.add(map("SubOrderNumber", s.sub, "ManualTariff", s.tariff,
                        "Description", s.name.isEmpty() ? "Sub-order " + (s.sub + 1) : s.name, "SerialIdOk", false));
            if (r.isEmpty() && tables.containsKey(d.subTable))
                r.add(map("SubOrderNumber", 0, "ManualTariff", gi(tables.get(d.subTable), "Tariff"), "Description", "Sub-order 1", "SerialIdOk", false));
            return r;
        });
        op("FreeTableLock", (d, p) -> {
            release(d);
            return gr(1, "");
        });
        op("GetFloorHotelList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            List<JsonObject> fs = list("hotelFloors");
            for (int i = 0; i < fs.size(); i++) r.add(gri(i + 1, 0, gs(fs.get(i), "Name")));
            return r;
        });
        op("GetRoomList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            List<JsonObject> fs = list("hotelFloors");
            if (p.i("floor") < 1 || p.i("floor") > fs.size()) return r;
            for (JsonObject room : objs(fs.get(p.i("floor") - 1).get("Rooms"))) {
                Map<String, Object> e = gri(gi(room, "Line"), 0, String.valueOf(gi(room, "Number")));
                e.put("Occupied", openSales(5, gi(room, "Line")).isEmpty() ? 0 : 1);
                r.add(e);
            }
            return r;
        });
        op("SelectRoomToSale", (d, p) -> {
            JsonObject room = rooms.get(p.i("number"));
            if (room == null) return table(0, "Room line " + p.i("number") + " does not exist", 0, 0, false, null);
            Sale s = select(d, 5, gi(room, "Line"), 0, 0, gi(server, "RoomTariff"));
            return s == null ? inUse("Room " + gi(room, "Number")) : table(gi(room, "Number"), "Room " + gi(room, "Number"), s.tariff, 0, false, s);
        });
        op("GetUsualCustomersList", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject c : customers.values())
                r.add(customer(c, null, busy(1, gi(c, "Number"), gi(c, "Establishment"))));
            return r;
        });
        op("SelectCustomerToSale", (d, p) -> {
            JsonObject c = customers.get(p.i("number") + "/" + p.i("establishment"));
            if (c == null) return map("Number", 0, "Description", "Customer " + p.i("number") + " does not exist", "SerialIdOk", false);
            Sale s = select(d, 1, gi(c, "Number"), gi(c, "Establishment"), 0, gi(c, "Tariff"));
            if (s == null) return map("Number", 0, "Description", "Customer " + gs(c, "Description") + " is in use on another terminal", "SerialIdOk", false);
            return customer(c, s, true);
        });
        op("SetTableMembers", (d, p) -> {
            Sale s = cur(d);
            if (s != null) s.members = p.i("tablemembers");
            List<Object> r = new ArrayList<>();
            for (JsonObject a : articles.values()) if (gb(a, "DefaultProductPerCustomer")) r.add(node(a, false));
            return r;
        });
        op("SetTableName", (d, p) -> {
            Sale s = cur(d);
            if (s == null) return gr(0, "No sale selected");
            s.name = p.s("tablename");
            return gr(1, s.name);
        });

        // order lines
        op("GetFreezeOrder", this::getFreezeOrder);
        op("GetFreezeOrderState", (d, p) -> {
            Sale s = cur(d);
            return map("HasLends", false, "HasPrepays", false, "TableName", s == null ? "" : s.name,
                    "TableMembers", s == null ? 0 : s.members, "ApplyOfficialTip", s != null && s.tip);
        });
        op("GetLinesInMemory", (d, p) -> cur(d) == null ? new ArrayList<Line>() : cur(d).lines);
        op("GetOrderTotal", (d, p) -> cur(d) == null ? grd(0, 0, "No sale selected") : grd(1, cur(d).total(), ""));
        op("GetQuantityAll", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject a : articles.values())
                if (gi(a, "Stock") > 0) r.add(map("Article", gi(a, "Number"), "Quantity", sold(gi(a, "Number")), "SalesCount", gi(a, "Stock")));
            return r;
        });
        op("AddFreezeArticle", this::addArticle);
        op("DoChangeQuantity", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> l.Quantity = p.d("newquantity")));
        op("ChangePrice", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> {
            if (p.has("newprice")) {
                l.Price = p.d("newprice");
                for (Opt o : l.Options) o.Price = 0;
            }
            if (p.has("newText")) l.Description = p.s("newText");
        }));
        op("DoChangeWeight", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> {
            l.Weight = p.i("newweight");
            l.Price = unitPrice(l, s.tariff);
        }));
        op("DoChangeLitre", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> {
            l.Litre = p.d("newlitre");
            l.Price = unitPrice(l, s.tariff);
        }));
        op("DoChangeCourse", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> l.CourseNumber = p.i("newcourse")));
        op("InviteLine", (d, p) -> onLine(d, p.i("lineNumber"), (s, l) -> l.Invited = p.b("state")));
        op("DeleteLine", (d, p) -> onLine(d, p.i("lineNumber"), (s, l) -> {
            double amount = p.d("amountToDelete");
            if (amount > 0 && amount < l.Quantity) l.Quantity -= amount;
            else s.lines.remove(l);
        }));
        op("UpdateModifiers", (d, p) -> onLine(d, p.i("lineid"), (s, l) -> {
            l.Modifiers = modifiers(l.IdLine, p.ints("modifiers"), p.ints("isWith"), p.s("freetext"));
            l.TextFreeModifier = p.s("freetext").isEmpty() ? null : p.s("freetext");
        }));
        op("UpdateOptionals", (d, p) -> onLine(d, p.i("lineid"), (s, l) ->
                l.Options = options(l.IdLine, articles.get(l.Article), p.ints("options"), s.tariff)));
        op("UpdateLinesMemory", (d, p) -> {
            Sale s = cur(d);
            if (s == null) return gr(0, "No sale selected");
            setLines(s, p.lines("lines"));
            return p.b("returnlines") ? s.lines : gr(1, "");
        });
        op("CancelSaleStep1", (d, p) -> {
            Sale s = cur(d);
            if (s == null) return gr(-1, "No sale selected");
            if (!s.lines.isEmpty()) return gr(0, "");
            release(d);
            return gr(1, "");
        });
        op("CancelSaleStep2", (d, p) -> {
            Sale s = cur(d);
            if (s == null) return gr(-1, "No sale selected");
            s.lines.clear();
            release(d);
            return gr(1, "");
        });

        // menus, pieces, promotions
        op("GetMenuArticles", (d, p) -> menuNodes(articles.get(p.i("menuarticle"))));
        op("GetNumIdsMenu", (d, p) -> {
            TreeSet<Integer> r = new TreeSet<>();
            JsonObject a = articles.get(p.i("menuArticle"));
            if (a != null) for (JsonObject it : objs(a.get("MenuItems"))) r.add(gi(it, "CourseNumber"));
            return r;
        });
        op("GetArticlePieces", (d, p) -> pieceNodes(articles.get(p.i("article"))));
        op("GetPromoArticles", (d, p) -> promoNodes(articles.get(p.i("promoArticle"))));
        op("GetArticleInfo", (d, p) -> {
            JsonObject a = articles.get(p.i("article"));
            if (a == null) return null;
            for (JsonObject n : promoNodes(articles.get(p.i("articleSource"))))
                if (gi(n, "Number") == p.i("article")) return n;
            return node(a, false);
        });

        // payment
        op("ClearPays", (d, p) -> {
            d.pays.clear();
            return gr(1, "");
        });
        op("GetPaymentMethods", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject m : list("paymentMethods")) r.add(map("Code", gs(m, "Code"), "ChargeToRoom", gb(m, "ChargeToRoom"), "SerialIdOk", false));
            return r;
        });
        op("AddOrderPay", (d, p) -> {
            d.pays.add(map("Method", p.s("method"), "Amount", p.d("amount"), "ChargeToRoom", p.b("chargeToRoom"), "Currency", p.s("currency"),
                    "CurrencyDescription", p.s("currencyDescription"), "Rate", p.d("currencyRate"), "Decimals", p.i("decimals")));
            return gr(d.pays.size(), "");
        });
        op("ProcessPayment", this::processPayment);
        op("MakePackingslip", (d, p) -> {
            Sale s = cur(d);
            if (s == null) return gr(0, "No sale selected");
            if (p.has("lines") && !p.s("lines").isBlank()) setLines(s, p.lines("lines"));
            s.tip = p.b("applyOfficialTip");
            for (Line l : s.lines) l.Printed = true;
            String slip = ticket(s, "PRE-TICKET", null, 0);
            release(d);
            return gr(1, slip);
        });

        // kitchen, fax, courses
        op("MakeSend", this::makeSend);
        op("GetKitchenPredefined", (d, p) -> arr(data, "kitchenTexts"));
        op("GetPrinters", (d, p) -> {
            List<Object> r = new ArrayList<>();
            JsonArray ps = arr(data, "printers");
            for (int i = 0; i < ps.size() && i < 12; i++) r.add(gri(i + 1, i + 1, ps.get(i).getAsString()));
            return r;
        });
        op("GetFaxPrinters", (d, p) -> {
            List<String> r = new ArrayList<>();
            for (JsonElement e : arr(data, "faxPrinters")) r.add(e.getAsString());
            while (r.size() < 5) r.add("");
            return r.subList(0, 5);
        });
        op("PrintKitchenMessage", (d, p) -> true);
        op("PrintFaxMessage", (d, p) -> true);
        op("SetCurrentDiner", (d, p) -> {
            Sale s = cur(d) != null ? cur(d) : d.last;
            if (s != null) s.diner = p.b("cancelmode") ? Math.max(0, p.i("nextcourse") - 1) : p.i("nextcourse");
            return true;
        });

        // transfers
        op("MakeTransfer", (d, p) -> transfer(d, p, 1));
        op("MakeTransferStep2", (d, p) -> transfer(d, p, 2));
        op("MakeTransferStep3", (d, p) -> transfer(d, p, 3));
        op("MakeTransferStep4", (d, p) -> transfer(d, p, 4));

        // pre-orders
        op("GetCurrentPreorders", (d, p) -> {
            List<Object> r = new ArrayList<>();
            for (JsonObject o : preorders) {
                double amount = 0;
                for (Line l : preorderLines(o, gi(server, "DefaultTariff"))) amount += l.total();
                r.add(map("OrderType", gi(o, "OrderType"), "TableId2", gi(o, "TableId2"), "OrderDate", gs(o, "OrderDate"), "Amount", round(amount)));
            }
            return r;
        });
        op("GetPreFreezeOrder", (d, p) -> {
            JsonObject o = preorder(p);
            return o == null ? new ArrayList<Line>() : preorderLines(o, gi(server, "DefaultTariff"));
        });
        op("AddPreOrderToLines", (d, p) -> {
            JsonObject o = preorder(p);
            Sale s = cur(d);
            if (o == null || s == null) return false;
            for (Line l : preorderLines(o, s.tariff)) {
                l.IdLine = s.nextId++;
                s.lines.add(l);
            }
            preorders.remove(o);
            return true;
        });
    }

    // ---------------------------------------------------------------- sales and locks

    static String key(int type, int number, int est, int sub) { return type + ":" + number + ":" + est + ":" + sub; }

    Sale cur(Device d) { return d.current != null ? d.current : d.selected; }

    List<Sale> openSales(int type, int number) { return openSales(type, number, -1); }

    List<Sale> openSales(int type, int number, int est) {
        List<Sale> r = new ArrayList<>();
        for (Sale s : sales.values())
            if (s.type == type && s.number == number && (est < 0 || s.est == est) && !s.lines.isEmpty()) r.add(s);
        r.sort((a, b) -> a.sub - b.sub);
        return r;
    }

    /** True while the customer (or table, room) has lines or a device holds its sale. */
    boolean busy(int type, int number, int est) {
        for (Sale s : sales.values())
            if (s.type == type && s.number == number && s.est == est && (s.lock != null || !s.lines.isEmpty())) return true;
        return false;
    }

    /** Opens or resumes a sale for the device and locks it; null when another device holds it. */
    Sale select(Device d, int type, int number, int est, int sub, int tariff) {
        Sale s = sales.get(key(type, number, est, sub));
        if (s != null && s.lock != null && s.lock != d) return null;
        if (s == null) sales.put(key(type, number, est, sub), s = new Sale(type, number, est, sub, tariff));
        releaseExcept(d, d.current, s);
        s.lock = d;
        d.selected = s;
        return s;
    }

    void release(Device d) { releaseExcept(d, null, null); }

    /** Lets go of every sale the device holds except keep1/keep2; sales left empty are dropped. */
    void releaseExcept(Device d, Sale keep1, Sale keep2) {
        if (cur(d) != null) d.last = cur(d);
        sales.values().removeIf(s -> {
            if (s.lock != d || s == keep1 || s == keep2) return false;
            s.lock = null;
            return s.lines.isEmpty();
        });
        if (d.current != keep1 && d.current != keep2) d.current = null;
        if (d.selected != keep1 && d.selected != keep2) d.selected = null;
    }

    Object selectTable(Device d, P p) {
        int n = p.i("number");
        JsonObject t = tables.get(n);
        if (t == null) return table(0, "Table " + n + " does not exist", 0, 0, false, null);
        List<Sale> open = openSales(0, n);
        if (open.size() > 1 || (open.size() == 1 && open.get(0).sub != 0)) {
            d.subTable = n;
            return table(n, gs(t, "Name"), gi(t, "Tariff"), 0, true, null);
        }
        Sale s = select(d, 0, n, 0, open.isEmpty() ? 0 : open.get(0).sub, gi(t, "Tariff"));
        return s == null ? inUse("Table " + n) : table(n, gs(t, "Name"), s.tariff, s.sub, false, s);
    }

    Object getFreezeOrder(Device d, P p) {
        int type = p.i("orderType");
        int number = type == 1 ? p.i("customer") : p.i("tableNumber");
        int est = type == 1 ? p.i("customerEstablishment") : 0;
        int sub = type == 0 ? p.i("suborderNumber") : 0;
        Sale s = sales.get(key(type, number, est, sub));
        if (s != null && s.lock != null && s.lock != d) return s.lines; // read only: another device holds it
        s = select(d, type, number, est, sub, p.i("tariff") > 0 ? p.i("tariff") : gi(server, "DefaultTariff"));
        d.current = s;
        releaseExcept(d, s, null);
        return s.lines;
    }

    List<Map<String, Object>> tableEntries(JsonObject t, boolean onlyOpen) {
        List<Map<String, Object>> r = new ArrayList<>();
        List<Sale> open = openSales(0, gi(t, "Number"));
        if (open.isEmpty() && !onlyOpen) r.add(gri(gi(t, "Number"), 0, gs(t, "Name")));
        for (Sale s : open) {
            Map<String, Object> e = gri(s.number, s.state(), s.name.isEmpty() ? gs(t, "Name") : s.name);
            e.put("SubOrder", s.sub);
            r.add(e);
        }
        return r;
    }

    String label(Sale s) {
        if (s.type == 1) {
            JsonObject c = customers.get(s.number + "/" + s.est);
            return "Customer " + (c == null ? s.number : gs(c, "Description"));
        }
        if (s.type == 5) return "Room " + (rooms.containsKey(s.number) ? gi(rooms.get(s.number), "Number") : s.number);
        return "Table " + s.number + (s.sub > 0 ? "/" + (s.sub + 1) : "") + (s.name.isEmpty() ? "" : " " + s.name);
    }

    // ---------------------------------------------------------------- lines

    interface LineChange { void apply(Sale s, Line l); }

    Object onLine(Device d, int id, LineChange change) {
        Sale s = cur(d);
        if (s == null) return gr(0, "No sale selected");
        Line l = s.line(id);
        if (l == null) return gr(0, "Line " + id + " is not in the sale");
        change.apply(s, l);
        return gr(1, "");
    }

    Object addArticle(Device d, P p) {
        Sale s = cur(d);
        if (s == null) return gr(0, "No sale selected");
        JsonObject a = articles.get(p.i("article"));
        if (a == null || gb(a, "IsFolder")) return gr(0, "Article " + p.i("article") + " does not exist");
        Line l = new Line();
        l.IdLine = s.nextId++;
        l.Article = gi(a, "Number");
        l.Quantity = p.has("quantity") ? p.d("quantity") : 1;
        l.Piece = p.i("piece");
        l.Weight = p.i("weight");
        l.Litre = p.d("litre");
        l.CourseNumber = p.i("forcedinnermode") > 0 ? p.i("forcedinnermode") : gi(a, "CourseNumber");
        l.DefaultProductPerCustomer = gb(a, "DefaultProductPerCustomer");
        l.NumMaxOptions = gi(node(a, false), "NumMaxOptions");
        JsonObject piece = piece(a, l.Piece);
        if (piece != null) l.PieceDiscount = gd(piece, "PieceDiscount");
        String text = p.s("newText");
        l.Description = !text.isEmpty() && !text.equals("null") ? text
                : piece != null ? gs(piece, "Description3") : ticketText(a);
        boolean sentPrice = p.b("fromPromotion") || gb(a, "AskPrice") || gb(a, "PriceFromBalance")
                || (gb(a, "PricePerKg") && l.Weight == 0) || (gb(a, "PricePerLt") && l.Litre == 0);
        l.Price = sentPrice ? p.d("price") : unitPrice(l, s.tariff);
        if (p.b("fromPromotion") && !s.lines.isEmpty()) l.PromoHeader = s.lines.get(s.lines.size() - 1).IdLine;
        l.Modifiers = modifiers(l.IdLine, p.ints("modifiers"), null, p.s("freetext"));
        if (!p.s("freetext").isEmpty()) l.TextFreeModifier = p.s("freetext");
        l.Options = options(l.IdLine, a, p.ints("options"), s.tariff);
        s.lines.add(l);
        return gr(l.IdLine, "");
    }

    /** Price of one unit of the line at a tariff: piece tariff, per kg or litre, or article tariff. */
    double unitPrice(Line l, int tariff) {
        JsonObject a = articles.get(l.Article);
        if (a == null) return l.Price;
        JsonObject piece = piece(a, l.Piece);
        double price = tarPrice(piece != null ? piece.get("Tar") : a.get("Tar"), tariff);
        if (gb(a, "PricePerKg") && l.Weight > 0) price = price * l.Weight / 1000;
        if (gb(a, "PricePerLt") && l.Litre > 0) price = price * l.Litre;
        return round(price);
    }

    Mod[] modifiers(int idLine, List<Integer> numbers, List<Integer> isWith, String freeText) {
        Mod[] r = new Mod[numbers.size()];
        for (int i = 0; i < r.length; i++) {
            Mod m = r[i] = new Mod();
            m.IdLine = idLine;
            m.Modifier = numbers.get(i);
            m.IsWith = isWith == null || i >= isWith.size() || isWith.get(i) == 1;
            m.Description = freeText;
            for (JsonObject list : modifierLists.values())
                for (JsonObject ma : objs(list.get("Articles")))
                    if (m.Modifier != -1 && gi(ma, "Number") == m.Modifier) {
                        m.Description = gs(ma, "Description1");
                        m.UseWithWithout = gb(ma, "UseWithWithout");
                        m.GroupId = gi(list, "Number");
                    }
        }
        return r;
    }

    /** Option lines priced from the option's tariff; the first NumFreeOptions of each list are free. */
    Opt[] options(int idLine, JsonObject article, List<Integer> numbers, int tariff) {
        Opt[] r = new Opt[numbers.size()];
        Map<Integer, Integer> usedPerList = new HashMap<>();
        for (int i = 0; i < r.length; i++) {
            Opt o = r[i] = new Opt();
            o.IdLine = idLine;
            o.Number = i;
            o.Article = numbers.get(i);
            JsonObject list = null, oa = null;
            List<JsonObject> lists = new ArrayList<>();
            if (article != null) for (JsonElement n : arr(article, "ChildOptions")) lists.add(optionLists.get(n.getAsInt()));
            lists.addAll(optionLists.values());
            for (JsonObject l : lists)
                for (JsonObject x : l == null ? List.<JsonObject>of() : objs(l.get("Articles")))
                    if (oa == null && gi(x, "Number") == o.Article) {
                        oa = x;
                        list = l;
                    }
            if (oa == null) continue;
            o.Description = ticketText(oa);
            o.tariff = GSON.fromJson(oa.has("Tar") ? oa.get("Tar") : new JsonArray(), Tar[].class);
            int used = usedPerList.merge(gi(list, "Number"), 1, Integer::sum);
            o.Price = used <= gi(list, "NumFreeOptions") ? 0 : tarPrice(oa.get("Tar"), tariff);
        }
        return r;
    }

    static void fix(Line l) {
        if (l.Description == null) l.Description = "";
        if (l.Modifiers == null) l.Modifiers = new Mod[0];
        if (l.Options == null) l.Options = new Opt[0];
        for (Opt o : l.Options) if (o.tariff == null) o.tariff = new Tar[0];
    }

    /** Replaces the sale's lines with the app's own list (offline sync, menus); ids are kept when unique. */
    void setLines(Sale s, List<Line> lines) {
        TreeSet<Integer> ids = new TreeSet<>();
        int max = 0;
        for (Line l : lines) max = Math.max(max, l.IdLine);
        for (Line l : lines) {
            if (l.IdLine <= 0 || !ids.add(l.IdLine)) l.IdLine = ++max;
            for (Mod m : l.Modifiers) m.IdLine = l.IdLine;
            for (Opt o : l.Options) o.IdLine = l.IdLine;
        }
        s.lines = lines;
        s.nextId = Math.max(s.nextId, max + 1);
    }

    // ---------------------------------------------------------------- kitchen, payment, transfer

    Object makeSend(Device d, P p) {
        Sale s = cur(d);
        if (s == null) return gri(0, -1, "No sale selected");
        if (p.has("lines") && !p.s("lines").isBlank()) setLines(s, p.lines("lines"));
        s.tip = p.b("applyOfficialTip");
        int value = 0;
        for (Line l : s.lines)
            if (!l.PrintedInKitchen) {
                l.PrintedInKitchen = true;
                value++;
            }
        Sale next = null;
        if (p.b("createSubOrder")) {
            if (s.type != 0) return gri(0, -1, "Sub-orders exist only for tables");
            int max = 0;
            for (Sale x : sales.values()) if (x.type == 0 && x.number == s.number) max = Math.max(max, x.sub);
            sales.put(key(0, s.number, 0, max + 1), next = new Sale(0, s.number, 0, max + 1, s.tariff));
            next.lock = d;
            value = next.sub;
        }
        if (p.b("emptySaleAfter")) {
            releaseExcept(d, next, null);
            d.selected = next;
        }
        return gri(1, value, "");
    }

    Object processPayment(Device d, P p) {
        Sale s = cur(d);
        if (s == null) return grd(0, 0, "No sale selected");
        double total = s.total();
        List<Map<String, Object>> pays = new ArrayList<>(d.pays);
        if (pays.isEmpty())
            pays.add(map("Method", gs(config, "CurrentCashMethod"), "Amount", total, "ChargeToRoom", false));
        double paid = 0;
        for (Map<String, Object> pay : pays) paid += atRate(pay);
        if (paid + 0.005 < total) return grd(0, total, "Paid " + money(paid) + " of " + money(total));
        String ticket = ticket(s, "TICKET " + (++ticketNumber), pays, p.d("change"));
        for (Line l : s.lines) soldClosed.merge(l.Article, l.Quantity * (l.PieceDiscount > 0 ? l.PieceDiscount : 1), Double::sum);
        s.lines.clear();
        d.pays.clear();
        release(d);
        return grd(1, total, ticket);
    }

    /** A payment's amount in the sale's currency: a foreign amount counts at its rate. */
    static double atRate(Map<String, Object> pay) {
        Object rate = pay.get("Rate");
        return (Double) pay.get("Amount") * (rate == null || (Double) rate == 0 ? 1 : (Double) rate);
    }

    final Map<Integer, Double> soldClosed = new HashMap<>();

    /** Quantity of an article taken so far: closed tickets plus open sales, counted in pieces. */
    double sold(int article) {
        double q = soldClosed.getOrDefault(article, 0.0);
        for (Sale s : sales.values())
            for (Line l : s.lines)
                if (l.Article == article) q += l.Quantity * (l.PieceDiscount > 0 ? l.PieceDiscount : 1);
        return q;
    }

    String availability(Sale s) {
        if (s == null) return "";
        StringBuilder r = new StringBuilder();
        TreeSet<Integer> seen = new TreeSet<>();
        for (Line l : s.lines) {
            JsonObject a = articles.get(l.Article);
            if (a == null || gi(a, "Stock") <= 0 || !seen.add(l.Article)) continue;
            double over = sold(l.Article) - gi(a, "Stock");
            if (over > 0)
                r.append(r.length() > 0 ? "; " : "").append(gs(a, "Description1")).append(": only ")
                        .append(gi(a, "Stock")).append(" available, ").append(fmtQty(over)).append(" too many");
        }
        return r.toString();
    }

    /**
     * Steps of a transfer from the device's sale. Step 1 reports lines at the destination; step 2
     * (confirmed) asks for a sub-order when the destination table has several; step 3 takes the
     * chosen (or new) sub-order; steps 1-3 ask before a tariff change; step 4 moves and reprices.
     */
    Object transfer(Device d, P p, int step) {
        Sale src = cur(d);
        if (src == null) return tt(-1, "No sale selected");
        int customer = p.i("customer"), dest = p.i("destTable"), est = p.i("customerEstablishment");
        int type = customer > 0 ? 1 : 0, number = customer > 0 ? customer : dest;
        int tariff;
        if (type == 1) {
            JsonObject c = customers.get(customer + "/" + est);
            if (c == null) return tt(-1, "Customer " + customer + " does not exist");
            tariff = gi(c, "Tariff");
        } else {
            if (!tables.containsKey(dest)) return tt(-1, "Table " + dest + " does not exist");
            tariff = gi(tables.get(dest), "Tariff");
        }
        List<Sale> open = openSales(type, number, type == 1 ? est : -1);
        int sub;
        if (step >= 3) {
            sub = p.i("suborder");
            if (step == 3 && p.has("tariff")) tariff = p.i("tariff");
        } else sub = open.isEmpty() ? 0 : open.get(0).sub;
        Sale target = sales.get(key(type, number, type == 1 ? est : 0, sub));
        if (target != null) tariff = target.tariff;
        if (target == src) return tt(-1, "The destination is the current sale");
        if (target != null && target.lock != null && target.lock != d)
            return tt(-1, label(target) + " is in use on another terminal");
        if (step == 1 && !open.isEmpty()) return tt(0, "", "DestHasLines");
        if (step == 2 && type == 0 && (open.size() > 1 || (open.size() == 1 && open.get(0).sub != 0))) {
            d.subTable = dest;
            return tt(0, "", "HasSubOrder");
        }
        if (step < 4 && tariff != src.tariff) return tt(0, "", "DiffTariff");
        if (target == null)
            sales.put(key(type, number, type == 1 ? est : 0, sub), target = new Sale(type, number, type == 1 ? est : 0, sub, tariff));
        List<Line> chosen = p.lines("lines");
        if (chosen.isEmpty()) chosen = new ArrayList<>(src.lines);
        Map<Integer, Integer> newIds = new HashMap<>();
        List<Line> moved = new ArrayList<>();
        for (Line c : chosen) {
            Line l = src.line(c.IdLine);
            if (l == null) continue;
            Line m = l;
            if (c.Quantity > 0 && c.Quantity < l.Quantity) {
                m = GSON.fromJson(GSON.toJson(l), Line.class);
                m.Quantity = c.Quantity;
                l.Quantity -= c.Quantity;
            } else src.lines.remove(l);
            newIds.put(l.IdLine, target.nextId);
            m.IdLine = target.nextId++;
            for (Mod x : m.Modifiers) x.IdLine = m.IdLine;
            for (Opt x : m.Options) x.IdLine = m.IdLine;
            if (target.tariff != src.tariff && m.Price == unitPrice(m, src.tariff)) {
                m.Price = unitPrice(m, target.tariff);
                for (Opt x : m.Options) if (x.Price != 0) x.Price = tarPrice(GSON.toJsonTree(x.tariff), target.tariff);
            }
            moved.add(m);
        }
        for (Line m : moved) {
            if (m.PromoHeader != -1) m.PromoHeader = newIds.getOrDefault(m.PromoHeader, -1);
            target.lines.add(m);
        }
        if (p.i("desTableMembers") > 0) target.members = p.i("desTableMembers");
        release(d);
        if (target.lines.isEmpty() && target.lock == null) sales.values().remove(target);
        return tt(1, "");
    }

    // ---------------------------------------------------------------- texts

    String ticket(Sale s, String title, List<Map<String, Object>> pays, double change) {
        StringBuilder t = new StringBuilder();
        t.append(gs(server, "TicketHeader")).append('\n').append(title).append('\n').append(label(s)).append('\n');
        JsonObject waiter = s.lock != null ? s.lock.employee : null;
        t.append(waiter == null ? "" : "Waiter: " + gs(waiter, "Name") + "  ").append(now()).append('\n');
        if (s.members > 0) t.append("Diners: ").append(s.members).append('\n');
        String rule = "-".repeat(32) + "\n";
        t.append(rule);
        for (Line l : s.lines) {
            t.append(row(fmtQty(l.Quantity) + " x " + l.Description, l.Invited ? "INVITED" : money(l.Price * l.Quantity)));
            for (Opt o : l.Options) t.append(row("   + " + o.Description, o.Price == 0 || l.Invited ? "" : money(o.Price * l.Quantity)));
            for (Mod m : l.Modifiers) t.append("   ").append(m.UseWithWithout ? (m.IsWith ? "with " : "without ") : "").append(m.Description).append('\n');
        }
        t.append(rule).append(row("TOTAL", money(s.total())));
        if (pays != null) {
            for (Map<String, Object> pay : pays) t.append(row(String.valueOf(pay.get("Method")), money(atRate(pay))));
            if (change > 0) t.append(row("Change", money(change)));
        }
        return t.toString();
    }

    static String row(String left, String right) {
        int pad = Math.max(1, 32 - left.length() - right.length());
        return left + " ".repeat(pad) + right + "\n";
    }

    String money(double v) {
        return String.format(Locale.ROOT, "%." + gi(config, "CurrencyDecimals") + "f", v);
    }

    static String fmtQty(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    static double round(double v) { return Math.round(v * 10000) / 10000.0; }

    // ---------------------------------------------------------------- articles

    static String ticketText(JsonObject a) {
        return a.has("TicketText") ? gs(a, "TicketText") : gs(a, "Description1");
    }

    /** An article as the app's ItemDataNode: defaults filled, limits and flags worked out from the data. */
    JsonObject node(JsonObject a, boolean offline) {
        JsonObject n = a.deepCopy();
        for (String k : new String[] {"Stock", "PromoGroups", "MenuItems", "Pieces"}) n.remove(k);
        defaults(n, gb(a, "IsFolder") ? "#808080" : "#FFFFFF");
        if (!n.has("Parent")) n.addProperty("Parent", -1);
        for (String k : new String[] {"ChildOptions", "ChildModifiers", "Tar"}) if (!n.has(k)) n.add(k, new JsonArray());
        n.addProperty("Price", tarPrice(n.get("Tar"), gi(server, "DefaultTariff")));
        int maxOptions = 0, mandatory = 0;
        boolean optionsAuto = false, modifiersAuto = false;
        for (JsonElement e : arr(n, "ChildOptions")) {
            JsonObject l = optionLists.get(e.getAsInt());
            if (l == null) continue;
            maxOptions += gi(l, "NumMaxOptions");
            optionsAuto |= gb(l, "AutoShowOptionals");
            if (!n.has("OptionalDescType")) n.addProperty("OptionalDescType", gi(l, "OptionalDescType"));
        }
        for (JsonElement e : arr(n, "ChildModifiers")) {
            JsonObject l = modifierLists.get(e.getAsInt());
            if (l == null) continue;
            mandatory += gi(l, "NumMandatoryModifiers");
            modifiersAuto |= gb(l, "AutoShowModifiers");
        }
        n.addProperty("NumMaxOptions", maxOptions);
        n.addProperty("NumMandatoryModifiers", mandatory);
        n.addProperty("HasOptionsAutoShow", optionsAuto);
        n.addProperty("HasModifiersAutoShow", modifiersAuto);
        n.addProperty("HasPieces", a.has("Pieces"));
        n.addProperty("HasPromotions", a.has("PromoGroups"));
        n.addProperty("Menu", a.has("MenuItems"));
        if (gi(a, "Stock") > 0) {
            double sold = sold(gi(a, "Number"));
            n.addProperty("SalesCount", gi(a, "Stock"));
            n.addProperty("SoldAmount", sold);
            n.addProperty("Forbidden", sold >= gi(a, "Stock"));
        }
        if (offline) {
            n.add("Pieces", GSON.toJsonTree(pieceNodes(a)));
            n.add("Promotions", GSON.toJsonTree(promoNodes(a)));
            n.add("MenuLines", GSON.toJsonTree(menuNodes(a)));
        }
        return n;
    }

    static void defaults(JsonObject n, String back) {
        for (String k : new String[] {"Description1", "Description2", "Description3", "Description4"})
            if (!n.has(k)) n.addProperty(k, "");
        if (!n.has("TicketText")) n.addProperty("TicketText", gs(n, "Description1"));
        if (!n.has("BackColor")) n.addProperty("BackColor", back);
        if (!n.has("TextColor")) n.addProperty("TextColor", "#000000");
    }

    JsonObject piece(JsonObject a, int number) {
        if (number <= 0) return null;
        for (JsonObject pc : objs(a.get("Pieces"))) if (gi(pc, "Number") == number) return pc;
        return null;
    }

    List<JsonObject> pieceNodes(JsonObject a) {
        List<JsonObject> r = new ArrayList<>();
        if (a == null) return r;
        for (JsonObject pc : objs(a.get("Pieces"))) {
            JsonObject n = pc.deepCopy();
            defaults(n, gs(node(a, false), "BackColor"));
            n.addProperty("Parent", gi(a, "Number"));
            n.addProperty("Piece", gi(pc, "Number"));
            n.add("ChildOptions", new JsonArray());
            n.add("ChildModifiers", new JsonArray());
            if (!n.has("Tar")) n.add("Tar", a.has("Tar") ? a.get("Tar").deepCopy() : new JsonArray());
            n.addProperty("Price", tarPrice(n.get("Tar"), gi(server, "DefaultTariff")));
            r.add(n);
        }
        return r;
    }

    /** The articles a promotion offers, one group per PromotionNumber, each priced at its group price. */
    List<JsonObject> promoNodes(JsonObject a) {
        List<JsonObject> r = new ArrayList<>();
        if (a == null) return r;
        for (JsonObject g : objs(a.get("PromoGroups")))
            for (JsonElement x : arr(g, "Articles")) {
                JsonObject pa = articles.get(x.getAsInt());
                if (pa == null) continue;
                JsonObject n = node(pa, false);
                n.addProperty("PromotionNumber", gi(g, "Number"));
                n.add("Tar", allTariffs(gd(g, "Price")));
                n.addProperty("Price", gd(g, "Price"));
                r.add(n);
            }
        return r;
    }

    /**
     * Menu components with their course and pieces, in course order; the price is the supplement
     * (0 unless the data gives one).
     */
    List<JsonObject> menuNodes(JsonObject a) {
        List<JsonObject> r = new ArrayList<>();
        if (a == null) return r;
        for (JsonObject it : objs(a.get("MenuItems"))) {
            JsonObject ma = articles.get(gi(it, "Article"));
            if (ma == null) continue;
            JsonObject n = node(ma, false);
            n.addProperty("CourseNumber", gi(it, "CourseNumber"));
            n.add("Tar", allTariffs(gd(it, "Price")));
            n.addProperty("Price", gd(it, "Price"));
            n.add("Pieces", GSON.toJsonTree(pieceNodes(ma)));
            r.add(n);
        }
        r.sort(Comparator.comparingInt(n -> gi(n, "CourseNumber")));
        return r;
    }

    /** An option article as ArticleOptionInfoData; Tariffs is indexed by tariff number. */
    JsonObject optionArticle(JsonObject a) {
        JsonObject n = a.deepCopy();
        n.remove("Tar");
        defaults(n, "#FFFFE0");
        JsonArray ts = new JsonArray();
        for (int t = 0; t <= tariffs.last(); t++) {
            JsonObject tar = new JsonObject();
            tar.addProperty("Number", t);
            tar.addProperty("Price", tarPrice(a.get("Tar"), t));
            ts.add(tar);
        }
        n.add("Tariffs", ts);
        return n;
    }

    JsonArray allTariffs(double price) {
        JsonArray r = new JsonArray();
        for (int t : tariffs) {
            JsonObject tar = new JsonObject();
            tar.addProperty("Number", t);
            tar.addProperty("Price", price);
            r.add(tar);
        }
        return r;
    }

    /** The tariff's price, or the first listed price when the tariff has none (as the app does). */
    static double tarPrice(JsonElement tar, int tariff) {
        if (tar == null || !tar.isJsonArray()) return 0;
        Double first = null;
        for (JsonElement e : tar.getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            if (gi(t, "Number") == tariff && gd(t, "Price") != 0) return gd(t, "Price");
            if (first == null) first = gd(t, "Price");
        }
        return first == null ? 0 : first;
    }

    void addTariffs(JsonElement tar) {
        for (JsonObject t : objs(tar)) tariffs.add(gi(t, "Number"));
    }

    JsonObject preorder(P p) {
        for (JsonObject o : preorders)
            if (gi(o, "TableId2") == p.i("tableNumber") && gi(o, "OrderType") == p.i("orderType")) return o;
        return null;
    }

    List<Line> preorderLines(JsonObject o, int tariff) {
        List<Line> r = new ArrayList<>();
        for (JsonObject x : objs(o.get("Lines"))) {
            JsonObject a = articles.get(gi(x, "Article"));
            if (a == null) continue;
            Line l = new Line();
            l.IdLine = r.size() + 1;
            l.Article = gi(a, "Number");
            l.Description = ticketText(a);
            l.Quantity = gd(x, "Quantity");
            l.CourseNumber = gi(a, "CourseNumber");
            l.Price = unitPrice(l, tariff);
            r.add(l);
        }
        return r;
    }

    /** A small plain JPEG (one colour with a darker frame), Base64. */
    String image(String key, Color c) {
        return images.computeIfAbsent(key, k -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, 64, 64);
            g.setColor(c.darker());
            g.fillRect(0, 0, 64, 4);
            g.fillRect(0, 60, 64, 4);
            g.fillRect(0, 0, 4, 64);
            g.fillRect(60, 0, 4, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        });
    }

    static Color color(String hex, Color def) {
        try {
            return Color.decode(hex);
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- reply shapes

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** GenericResult. */
    static Map<String, Object> gr(int result, String description) {
        return map("Result", result, "Description", description, "SerialIdOk", false, "HotelOk", false);
    }

    /** GenericResultInt. */
    static Map<String, Object> gri(int result, int value, String description) {
        return map("Result", result, "Value", value, "Description", description, "SubOrder", 0, "Occupied", 0, "SerialIdOk", false);
    }

    /** GenericResultDouble. */
    static Map<String, Object> grd(int result, double value, String description) {
        return map("Result", result, "Value", value, "Description", description, "SerialIdOk", false);
    }

    /** TableTransfer, with the named flags set. */
    static Map<String, Object> tt(int result, String description, String... flags) {
        Map<String, Object> m = map("Result", result, "Description", description, "DestHasLines", false,
                "CheckPermission", false, "HasSubOrder", false, "DiffTariff", false);
        for (String f : flags) m.put(f, true);
        return m;
    }

    /** Table. */
    static Map<String, Object> table(int number, String description, int tariff, int sub, boolean hasSub, Sale s) {
        return map("Number", number, "Description", description, "Tariff", tariff, "SubOrder", sub, "HasSubOrder", hasSub,
                "CurrentTableDiner", s == null ? 0 : s.diner, "NewSale", s != null && s.lines.isEmpty(), "SerialIdOk", false);
    }

    static Map<String, Object> inUse(String what) {
        return table(0, what + " is in use on another terminal", 0, 0, false, null);
    }

    static Map<String, Object> customer(JsonObject c, Sale s, boolean inUse) {
        return map("Number", gi(c, "Number"), "Establishment", gi(c, "Establishment"), "Tariff", gi(c, "Tariff"),
                "IDNumber", gs(c, "IDNumber"), "FiscalNumber", gs(c, "FiscalNumber"), "Description", gs(c, "Description"),
                "InUse", inUse, "NewSale", s != null && s.lines.isEmpty(), "SerialIdOk", false);
    }

    Map<String, Object> login(Device d, JsonObject e) {
        d.employee = e;
        return hotel(gr(gi(e, "Number"), gs(e, "Name")));
    }

    Map<String, Object> hotel(Map<String, Object> r) {
        r.put("HotelOk", gb(server, "Hotel") && !rooms.isEmpty());
        return r;
    }

    // ---------------------------------------------------------------- JSON helpers

    List<JsonObject> list(String key) { return objs(data.get(key)); }

    static List<JsonObject> objs(JsonElement e) {
        List<JsonObject> r = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) r.add(x.getAsJsonObject());
        return r;
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static int gi(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; }

    static double gd(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; }

    static boolean gb(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    static String gs(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
}
