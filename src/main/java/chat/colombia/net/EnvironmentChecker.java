/*
 * Builds a device report for the chat client from package checks, root checks, hardware and login
 * values, and fetches a server alert into local storage. The detection methods all ask the package
 * manager through isPackageInstalled, and isRooted also probes file paths and runs a shell lookup.
 * buildDeviceInfo resets eight status fields, runs every check, and folds the flags with hashed
 * device values into one pipe-separated string. buildLoginCode reads only the stored login state.
 * sendAlertCheck starts a background task that reads a JSON alert and saves it through
 * AlertStorage when it is new.
 */
package chat.colombia.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import chat.colombia.R;
import chat.colombia.prefs.AlertStorage;
import chat.colombia.prefs.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a Context and an AppSettings for its whole life, plus mutable state that buildDeviceInfo
 * and isRooted rewrite on each call, so one instance should not run these methods from two threads
 * at once.
 */
public class EnvironmentChecker{

    /**
     * Used for the package manager, string resources and AlertStorage, including from the
     * background alert task, so it must stay valid while that task runs.
     */
    Context context;
    /**
     * Source of the login id, login date, auth flag and last stored alert id; it is built once
     * from the same context in the constructor.
     */
    private AppSettings preferences;
    /**
     * Last result of isRooted; buildDeviceInfo also writes it into the report as the word true or
     * false after the text root.
     */
    private Boolean rootDetected = false;

    /**
     * These eight status codes are reset to their NO values and then recomputed at the start of
     * every buildDeviceInfo call, so they only hold meaning inside that call.
     */
    private String superUserStatus;
    private String hackAppsStatus;
    private String googleServicesStatus;
    private String ircAppsStatus;
    private String fakeAppsStatus;
    private String genteAppsStatus;
    private String ciudadAppsStatus;
    private String adonisAppsStatus;

    /**
     * Creates the settings wrapper at once, so preferences is never null for the other methods.
     */
    public EnvironmentChecker(Context context) {
        this.context = context;
        this.preferences = new AppSettings(context);
    }

    /**
     * Returns the MD5 digest of s as 32 lowercase hex characters, two per digest byte; a null s
     * throws NullPointerException from getBytes, and an unavailable algorithm gives an empty
     * string.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently
            // under another default encoding.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask turns the signed byte into 0 to 255 before conversion, so a byte of -1
                // becomes ff instead of a run of eight f characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // toHexString drops leading zeros, so a byte of 10 gives a and is padded to 0a;
                // without this the digest would be shorter than 32 characters and ambiguous.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then concatenate or hash this empty string
        // without any error.
        return "";
    }

    /**
     * Reports whether a package with exactly this name is installed, using the lookup exception as
     * the false case; any other exception from the package manager is not caught and reaches the
     * caller.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // The returned info is discarded; only whether the call throws matters.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * True if any of a fixed list of package names is installed; every lookup runs before the
     * results are combined, so the cost is the same whether the first or no package matches.
     */
    public boolean hasHackingApps() {
        boolean ufw = isPackageInstalled("biz.bokhorst.xprivacy.installer");
        boolean net = isPackageInstalled("biz.bokhorst.xprivacy.license");
        boolean acc = isPackageInstalled("com.findsdk.apppermission");
        boolean port = isPackageInstalled("biz.bokhorst.xprivacy");
        boolean sky = isPackageInstalled("com.vivek.imeichanger");
        boolean whats = isPackageInstalled("com.vinny.imeitoolkitfree");
        boolean net2 = isPackageInstalled("com.servtified.imei_unlocker");
        boolean root1 = isPackageInstalled("com.themonsterit.EngineerStarter");

        boolean andromo = isPackageInstalled("me.andromo.dev260931.app289612");
        boolean imei_1 = isPackageInstalled("com.rdata.imei.tools");
        boolean imei_2 = isPackageInstalled("com.evozi.deviceid");
        boolean imei_3 = isPackageInstalled("com.edydev.imei");
        boolean imei_4 = isPackageInstalled("com.cryptotel.chamelephon");
        boolean imei_5 = isPackageInstalled("com.hanhuy.android.irc.lite");
        boolean imei_6 = isPackageInstalled("com.liamw.root.androididchanger");
        boolean imei_7 = isPackageInstalled("tubiapp.com.deviceidchanger");
        boolean imei_8 = isPackageInstalled("com.vivek.imeichangerpro");

        boolean xpose_mod_1 = isPackageInstalled("de.robv");
        boolean xpose_mod_2 = isPackageInstalled("de.robv.android.xposed");
        boolean xpose_mod_3 = isPackageInstalled("de.robv.android.xposed.installer");
        boolean xpose_mod_4 = isPackageInstalled("com.ceco");
        boolean xpose_mod_5 = isPackageInstalled("com.ceco.gm2.gravitybox");
        boolean xpose_mod_6 = isPackageInstalled("com.ceco.kitkat.gravitybox");
        boolean xpose_mod_7 = isPackageInstalled("eu.donkeyguard");
        boolean xpose_mod_8 = isPackageInstalled("biz.bokhorst.xprivacy.installer");
        boolean xpose_mod_9 = isPackageInstalled("biz.bokhorst");
        boolean xpose_mod_10 = isPackageInstalled("com.vivek.imeichanger");
        boolean xpose_mod_11 = isPackageInstalled("com.magic.imeichanger");
        boolean xpose_mod_12 = isPackageInstalled("ind.fem.black.xposed.mods");
        boolean xpose_mod_13 = isPackageInstalled("ind.fem");
        boolean xpose_mod_14 = isPackageInstalled("eu.donkeyguard");
        boolean dev_mod_15 = isPackageInstalled("org.numixproject.hermes");
        // The four group variables only split one long OR; the method returns true exactly when at
        // least one lookup above was true.
        boolean hasIrcApps = ufw || net || acc || port || sky || whats || net2 || root1;
        boolean hasHackingApps_2 = andromo || imei_1 || imei_2 || imei_3 || imei_4 || imei_5 || imei_6 || imei_7 || imei_8;
        boolean hasHackingApps_3 = xpose_mod_1 || xpose_mod_2 || xpose_mod_3 || xpose_mod_4 || xpose_mod_5 || xpose_mod_6 || xpose_mod_7 || xpose_mod_8;
        boolean hasHackingApps_4 = xpose_mod_9 || xpose_mod_10 || xpose_mod_11 || xpose_mod_12 || xpose_mod_13 || xpose_mod_14 || dev_mod_15;
        return hasIrcApps || hasHackingApps_2 || hasHackingApps_3 || hasHackingApps_4;
    }

    /**
     * True if any of seven fixed package names is installed; all seven lookups always run.
     */
    public boolean hasIrcApps() {
        boolean ufw = isPackageInstalled("com.androirc");
        boolean net = isPackageInstalled("net.andchat");
        boolean acc = isPackageInstalled("com.fusionx.lightirc");
        boolean port = isPackageInstalled("com.simpleirc");
        boolean sky = isPackageInstalled("org.yaaic");
        boolean whats = isPackageInstalled("com.epicwindmill.fIRC");
        boolean net2 = isPackageInstalled("com.tapchatapp.android");
        return ufw || net || acc || port || sky || whats || net2;
    }

    /**
     * True if any of seven fixed package names sharing one prefix is installed; the base prefix is
     * checked as its own exact name, not as a prefix match.
     */
    public boolean hasCiudadApps() {
        boolean ufw = isPackageInstalled("com.chatciudad.les");
        boolean net = isPackageInstalled("com.chatciudad.lp");
        boolean acc = isPackageInstalled("com.chatciudad");
        boolean port = isPackageInstalled("com.chatciudad.sc");
        boolean sky = isPackageInstalled("com.chatciudad.mx");
        boolean whats = isPackageInstalled("com.chatciudad.lat");
        boolean net2 = isPackageInstalled("com.chatciudad.es");
        return ufw || net || acc || port || sky || whats || net2;
    }

    /**
     * Single-package check; buildDeviceInfo turns its result into the fourth status code.
     */
    public boolean hasGentechatsApp() {
        if (isPackageInstalled("org.gentechats"))
            return true;
            return false;
    }

    /**
     * True if any of the fixed package names below is installed; names that appear more than once
     * are looked up again each time.
     */
    public boolean hasFakeChatApps() {
        boolean ufw = isPackageInstalled("es.chatsitio");
        boolean net = isPackageInstalled("es.santiago");
        boolean acc = isPackageInstalled("es.elchatea");
        boolean port = isPackageInstalled("es.puntachi");
        boolean sky = isPackageInstalled("es.trivias");
        boolean whats = isPackageInstalled("com.puntachi");
        boolean net2 = isPackageInstalled("puq.puntachi");

        boolean clk2 = isPackageInstalled("irc.gentehispana.net");
        boolean amx = isPackageInstalled("espana.gentehispana.net");
        boolean iddbox = isPackageInstalled("irc.chachipen.net");
        boolean pilot = isPackageInstalled("net.chatsfree");
        boolean xposed = isPackageInstalled("es.antweb.chat");
        boolean whatsSpy = isPackageInstalled("es.chatapp");
        boolean android1 = isPackageInstalled("com.wChatWebsito");
        boolean android2 = isPackageInstalled("red.socialwhatsito3");
        boolean android3 = isPackageInstalled("radio.onlinefm");
        boolean android4 = isPackageInstalled("crazychatfm.apliplb");
        boolean android5 = isPackageInstalled("com.wChatWhatsito");
        boolean android6 = isPackageInstalled("com.wChatCrazychat");
        boolean android7 = isPackageInstalled("com.ipw.chatlatinorinconsocial");
        boolean android8 = isPackageInstalled("app63810.websiniamos");

        boolean android9 = isPackageInstalled("com.welchatlatino");
        boolean android10 = isPackageInstalled("latinchatonline.chatespana");
        boolean android11 = isPackageInstalled("latinchatonline.europechat");
        boolean android12 = isPackageInstalled("espana.gentehispana.net");
        boolean android13 = isPackageInstalled("irc.gentehispana.net");
        boolean android14 = isPackageInstalled("irc.chachipen.net");
        boolean android15 = isPackageInstalled("org.gentechats");
        boolean android16 = isPackageInstalled("es.chatapp");
        boolean android17 = isPackageInstalled("es.chatlatinos");
        boolean android18 = isPackageInstalled("com.wChatlatino_3764851");

        boolean chatural = isPackageInstalled("latinchat.appoficial");
        boolean androchat = isPackageInstalled("latinchatapp.chatonlinehispano");
        boolean argchat = isPackageInstalled("latinchatapp.chatargentina");
        boolean mxchat = isPackageInstalled("latinchatonline.lovechatamor");
        boolean mxchat2 = isPackageInstalled("latinchatapp.chatfortinder");
        boolean mxchat3 = isPackageInstalled("latinchatonline.europechat");
        boolean mxchat4 = isPackageInstalled("latinchatapp.unitedstateschat");
        boolean mxchat5 = isPackageInstalled("com.mobincube.android.sc_GBUPM");

        // The intermediate groups do not change the outcome: the return is true when any lookup in
        // this method was true.
        boolean clkFake = ufw || net || acc || port || sky || whats || net2;
        boolean xposedFakes = xposed;
        boolean linuxFakes = clk2 || amx || iddbox || pilot || xposedFakes || whatsSpy;
        boolean androidFakes = android1 || android2 || android3 || android4 || android5 || android6;
        boolean androidFakes2 = android7 || android8 || android9 || android10 || android11 || android12 || android13 || android14 || android15 || android16 || android17 || android18;
        boolean urlChat = chatural || androchat || argchat || mxchat || mxchat2 || mxchat3 || mxchat4 || mxchat5;
        return clkFake || linuxFakes || androidFakes || androidFakes2 || urlChat;
    }

    /**
     * True if any of the fixed package names below is installed; all lookups run before the OR.
     */
    public boolean hasAdonisApps() {
        boolean ufw = isPackageInstalled("radio.fm19");
        boolean net = isPackageInstalled("chat.adulto");
        boolean acc = isPackageInstalled("chat.latino47");
        boolean port = isPackageInstalled("chat.puertoricoradio");
        boolean sky = isPackageInstalled("chat.colombia14");
        boolean whats = isPackageInstalled("com.andromo.dev658380.app648075");
        boolean net2 = isPackageInstalled("chat.latino48");

        boolean clk2 = isPackageInstalled("chat.dominicano8");
        boolean amx = isPackageInstalled("chat.latinousa");
        boolean iddbox = isPackageInstalled("chat.latino45");
        boolean pilot = isPackageInstalled("latinchat.aiml");
        boolean xposed = isPackageInstalled("com.wSolochicas_4952862");
        boolean whatsSpy = isPackageInstalled("chat.colombia6");
        boolean android1 = isPackageInstalled("chat.panama2");
        boolean android2 = isPackageInstalled("chat.venezuelaradio");
        boolean android3 = isPackageInstalled("solo.chicas");
        boolean android4 = isPackageInstalled("radio.fm20");

        boolean android5 = isPackageInstalled("com.wChatMexico_4951774");
        boolean android6 = isPackageInstalled("es.chat");
        boolean android7 = isPackageInstalled("es.colom");
        boolean android8 = isPackageInstalled("com.wChateappcolombia_4905922");
        boolean android9 = isPackageInstalled("chateappirc.aplifyc");
        boolean android10 = isPackageInstalled("appinventor.ai_catrachochat.CHAT_LATINO");
        boolean android11 = isPackageInstalled("chat.paraguay4");
        boolean android12 = isPackageInstalled("es.colom");

        boolean android13 = isPackageInstalled("com.wChateappcolombia_4905922");
        boolean android14 = isPackageInstalled("chateappirc.aplifyc");
        boolean android15 = isPackageInstalled("es.chat");

        // Each group collects some of the lookups above, and the final OR covers every one of
        // them.
        boolean clkFake = ufw || net || acc || port || sky || whats || net2;
        boolean xposedFakes = android5 || android6 || android7 || android8 || android9 || android10;
        boolean linuxFakes = clk2 || amx || iddbox || pilot || xposed || whatsSpy;
        boolean androidFakes = android1 || android2 || android3 || android4;
        boolean androidFakes2 = android11 || android12 || android13 || android14 || android15;
        return clkFake || linuxFakes || androidFakes || androidFakes2 || xposedFakes;
    }

    /**
     * Checks a single package name; buildDeviceInfo turns the result into the seventh status code.
     */
    public boolean hasGoogleServices() {
        if (isPackageInstalled("com.google.android.gms"))
            return true;
            return false;
    }

    /**
     * Decides root in two stages, a package check and then file and shell probes, and stores the
     * answer in rootDetected before returning it, so the report built later uses the same value.
     */
    public boolean isRooted() {
        boolean webSuperuser = isPackageInstalled("com.noshufou.android.su");
        boolean webSuperuser2 = isPackageInstalled("eu.chainfire.supersu");
        boolean androidRoot = isPackageInstalled("com.koushikdutta.rommanager");
        boolean Trichstherm = isPackageInstalled("com.noshufou.android.su.elite");
        boolean tricheurAstucieux = isPackageInstalled("stericson.busybox");
        boolean andreald = isPackageInstalled("com.yellowes.su");
        // The file and shell probes run only when none of the six packages is installed; any
        // installed one sets the result to true at once.
        if (!webSuperuser && !webSuperuser2 && !androidRoot && !Trichstherm && !tricheurAstucieux
                && !andreald) {
            // Absolute paths where a su binary is commonly placed; /system/app/Superuser.apk is
            // checked as a plain file like the others.
            String[] places = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            // Each path in turn until su is found; a missing one falls back to asking "which su".
            for (String where : places) {
                // The first path found, or the first which lookup that finds su, ends the loop
                // with true; the result is false only when no path and no lookup found su.
                if (new File(where).exists()) {
                    rootDetected = true;
                } else {
                    Process process = null;
                    try {
                        // The command does not depend on the current path, so when several paths
                        // are missing the same lookup can run up to ten times; a missing which
                        // binary makes exec throw, and the catch records false.
                        process = Runtime.getRuntime()
                                .exec(new String[]{"/system/xbin/which", "su"});
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                process.getInputStream()));
                        // which prints a path line when it finds su and nothing otherwise, so a
                        // first line of null means not found.
                        if (in.readLine() == null) {
                            rootDetected = false;
                        } else {
                            rootDetected = true;
                        }
                    } catch (Throwable t1) {
                        // Any failure to start or read the process counts as not found for this
                        // path, and the loop moves on to the next one.
                        rootDetected = false;
                    } finally {
                        // Destroying the process in finally ends it whether reading succeeded or
                        // threw.
                        if (process != null)
                            process.destroy();
                    }
                }
                if (rootDetected)
                    break;
            }
        } else {
            // Reached when at least one of the six packages was found.
            rootDetected = true;
        }
        // Returns the field, not a local, so the value read later in buildDeviceInfo matches this
        // return.
        return rootDetected;
    }

    /**
     * Produces one report string of six parts joined by " | ": login id, hash of MACs and model,
     * CPU hash with a build hash, a resource label, a flag block, and the login timestamp. Each
     * call reruns every package and root check, so it can be slow and should run off the main
     * thread.
     */
    public String buildDeviceInfo() {

        // The leading digit in each code keeps the eight results in fixed positions inside the
        // joined flag block, whether the result is NO or a match.
        hackAppsStatus = "1NO";
        ircAppsStatus = "2NO";
        fakeAppsStatus = "3NO";
        genteAppsStatus = "4NO";
        adonisAppsStatus = "5NO";
        ciudadAppsStatus = "6NO";
        googleServicesStatus = "7NO";
        superUserStatus = "8NO";
        // A check that returns true overwrites the matching NO code; the others keep the values
        // set just above.
        if (hasHackingApps())
            hackAppsStatus = "1Hack";
        if (hasIrcApps())
            ircAppsStatus = "2IRC";
        if (hasFakeChatApps())
            fakeAppsStatus = "3Fakes";
        if (hasGentechatsApp())
            genteAppsStatus = "4Gente";
        if (hasAdonisApps())
            adonisAppsStatus = "5ADONIS";
        if (hasCiudadApps())
            ciudadAppsStatus = "6CIU";
        if (hasGoogleServices())
            googleServicesStatus = "7SI";
        // This call also sets rootDetected, which the flag block reads below, so it has to stay
        // before that concatenation.
        if (isRooted())
            superUserStatus = "8SI";

        String loginID = preferences.getLoginId();
        String loginTimeStamp = preferences.getLoginDate();
        String android_version = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String brand = Build.MANUFACTURER;
        // Build.TIME is milliseconds since the epoch; Joda prints it as ISO-8601 text in the
        // default time zone, so the same build can give different text under another zone setting.
        String buildDate = new DateTime(Build.TIME).toString();
        String info = CpuInfo.readCpuInfo().toString();
        String mac_wlan0 = NetworkUtils.getMacAddress("wlan0");
        String mac_eth0 = NetworkUtils.getMacAddress("eth0");

        // Empty model, brand and MAC values are replaced with fixed placeholders, so the hashes
        // below always have some input for each part.
        if (model.isEmpty())
            model = "MONull";
        if (model.equals(""))
            model = "MONull";
        if (brand.isEmpty())
            brand = "MANull";
        if (brand.equals(""))
            brand = "MANull";
        if (mac_wlan0.isEmpty())
            mac_wlan0 = "WLNull";
        if (mac_wlan0.equals(""))
            mac_wlan0 = "WLNull";
        if (mac_eth0.isEmpty())
            mac_eth0 = "ETNull";
        if (mac_eth0.equals(""))
            mac_eth0 = "ETNull";
        // Hash input is the wlan0 MAC and then the eth0 MAC with all separators removed, followed
        // by the raw model; for example aa:bb:cc:dd:ee:ff becomes aabbccddeeff before it is
        // joined.
        String getMD5 = md5(mac_wlan0.replaceAll("[^a-zA-Z0-9]", "")
                + mac_eth0.replaceAll("[^a-zA-Z0-9]", "")
                + model);
        String getID = buildDate.replaceAll("[^a-zA-Z0-9]", "");
        String getModel = model.replaceAll("[^a-zA-Z0-9]", "");
        // The build date and model are both stripped to letters and digits before hashing, so
        // spacing or punctuation in the model does not change this value.
        String getDate = md5(getID + getModel);

        // The literal xxxxxxxx- and zzzzzzzz- labels start the first two parts; the third part
        // joins the MD5 of the CPU text and the build hash with a dash.
        String device_info =
                "xxxxxxxx-" + loginID +
                        " | zzzzzzzz-" + getMD5.replaceAll("[^a-zA-Z0-9]", "") + " | "
                        + md5(info) + "-" + getDate + " | -"
                        + this.context.getResources().getString(R.string.name_login) + "- | ";


        // Builds one alphanumeric block: a release of 9, brand Brand and model Model 1 with root
        // found and no other matches give 9BrandModel1roottrue1NO2NO3NO4NO5NO6NO7NO8SI, since the
        // spaces are stripped out.
        device_info += (android_version + brand + model + "root" + rootDetected + hackAppsStatus + ircAppsStatus + fakeAppsStatus + genteAppsStatus + adonisAppsStatus + ciudadAppsStatus + googleServicesStatus + superUserStatus).replaceAll("[^a-zA-Z0-9]", "");
        // The stored login timestamp is stripped of all non-alphanumerics, so any date separators
        // vanish from the last part.
        device_info += " | " + loginTimeStamp.replaceAll("[^a-zA-Z0-9]", "");
        return device_info;
    }

    /**
     * Returns the code_login resource joined with the login state: with login id 42 and auth on it
     * gives the resource text followed by -42.1; with no login id it gives the resource text
     * followed by -2018.
     */
    public String buildLoginCode() {
        String loginID = preferences.getLoginId();
        // Auth is encoded as 1 or 0 so it can follow the dot in the returned code.
        int logStatus = preferences.isAuth() ? 1 : 0;
        // Only an empty id selects the fixed suffix; any non-empty id, even whitespace, takes the
        // first branch.
        if (!loginID.equals("")) {
            return this.context.getResources().getString(R.string.code_login) + "-" + loginID + "." + logStatus;
        } else {
            return this.context.getResources().getString(R.string.code_login) + "-2018";
        }
    }

    /**
     * Creates a new task on each call, because an AsyncTask instance can run only once; the Void
     * array here becomes the params array that doInBackground casts.
     */
    public void sendAlertCheck() {
        new AlertTask().execute(new Void[0]);
    }

    /**
     * Returns a fixed HTML document with the terms of service and privacy policy in Spanish; it
     * needs no instance state, so it is static.
     */
    public static String getTermsHtml() {
        String terms = "" +
                "<h1>Términos y Condiciones</h1>" +
                "<h3>1. Aceptación</h3>" +
                "Este es un acuerdo de voluntades, entre <b>Charlix ©</b> www.charlix.example, y usted. " +
                "AL UTILIZAR EL SERVICIO, USTED RECONOCE Y ACEPTA  ESTOS TÉRMINOS " +
                "Y CONDICIONES Y POLÍTICAS DE PRIVACIDAD ESTABLECIDOS EN ESTE DOCUMENTO, " +
                "QUE SE INCORPORAN A ESTE CONTRATO ENTRE USTED Y <b>Charlix ©</b>. " +
                "Si decide no estar de acuerdo con cualquiera de estos términos , no utilice nuestro Servicio." +
                "<br>" +
                "<h3>2. Servicio</h3>" +
                "Estas Condiciones se aplican a todos los usuarios que utilicen el servicio de chat " +
                "proporcionado por <b>Charlix ©</b>, sin excepción. " +
                "La información difundida por los usuarios a través de nuestro servicio de chat no es  " +
                "propiedad ni está controlada por <b>Charlix ©</b>. " +
                "Tenga en cuenta que <b>Charlix ©</b> no tiene control sobre esta información, " +
                "no puede censurarla, eliminarla, ni editarla, por lo que <b>Charlix ©</b> no asume " +
                "ninguna responsabilidad sobre el contenido de la información difundida " +
                "por los usuarios que utilizan nuestro servicio de chat. " +
                "Al utilizar nuestro Servicio, usted reconoce y acepta expresamente que <b>Charlix ©</b> " +
                "no será responsable de ningún daño, reclamo o cualquier otra responsabilidad " +
                "que surja del contenido de cualquier información difundida por los usuarios " +
                "dentro de nuestro chat público." +
                "<br>" +
                "<h3>3. Acceso</h3>" +
                "<b>A).</b> Sujeto al cumplimiento de estos Términos y Condiciones, <b>Charlix ©</b> le otorga a usted permiso para utilizar " +
                "el servicio de chat, siempre que:<br>" +
                "(I) El uso de nuestras aplicaciones es permitido únicamente para su uso personal, y no se le permite " +
                "revender o cobrar a otros por el uso o acceso al servicio de chat de <b>Charlix ©</b>, " +
                "o  cualquier otra forma incompatible con estos Términos y Condiciones;<br>" +
                "(II) No podrá duplicar, transferir, dar acceso, copiar o distribuir ninguna " +
                "parte de nuestras aplicaciones de chat sin la autorización previa por escrito de <b>Charlix ©</b>;<br>" +
                "(III) No podrá utilizar técnicas de ingeniería inversa para alterar o modificar cualquier parte" +
                " de las aplicaciones de <b>Charlix ©</b>.<br>" +
                "<b>B).</b> Con el fin de acceder y utilizar las funciones del Servicio, usted reconoce y acepta expresamente que tendrá que compartir con  <b>Charlix ©</b> " +
                "su conexión a internet, dirección IP, y  los datos característicos del modelo de su teléfono móvil para poder establecer la conexión entre su dispositivo y nuestro servicio.<br>" +
                "<b>C).</b> Usted se compromete a no utilizar lenguaje que contenga temática racista, política, " +
                "ofensiva, de armas y drogas, agraviante, difamatoria, sexual o cualquier otra temática " +
                "que pueda afectar directa o indirectamente la moral de un tercero o el orden público, " +
                "como tampoco utilizar cualquier apodo que haga apología a las temáticas anunciadas anteriormente.</b><br>" +
                "<b>D).</b> Usted se compromete a no realizar búsquedas con objetivos sexuales, ni búsquedas de menores de edad en nuestros canales de chat. " +
                "Si usted es testigo presencial o casual de un usuario que realice o intente realizar alguna de las búsquedas enunciadas anteriormente, " +
                "usted queda comprometido a ponerse en contacto con <b>Charlix ©</b> e informar sobre los hechos acontecidos.<br>" +
                "<b>E.</b> Usted se compromete a no recoger, almacenar o distribuir ningún " +
                " tipo de información pública que este dentro de nuestro servicio, incluyendo información de terceros, " +
                "de lo contrario usted podría estar cometiendo un delito contra la privacidad de un tercero.<br>" +
                "<b>F.</b> Usted se compromete a no realizar cualquier tipo de ofrecimientos o solicitudes relacionadas " +
                "con dinero, operaciones comerciales o servicios que comprendan un beneficio económico.<br>" +
                "<b>G.</b> Usted afirma ser mayor de 18 años y competente para aceptar y comprender el texto de este contrato.<br>" +
                "<b>H.</b> <b>Charlix ©</b> se reserva el derecho de admisión sobre todos los usuarios que utilicen nuestro servicio." +
                "<h3>4. Derechos de Propiedad Intelectual </h3>" +
                "El diseño de las aplicaciones de <b>Charlix ©</b>, junto con el texto creado, gráficos, código fuente, y logotipos contenidos, " +
                "son propiedad de <b>Charlix ©</b>, sujetos derechos de propiedad intelectual, leyes extranjeras y convenciones internacionales.Usted se compromete a no " +
                "participar en el uso, copia o distribución de cualquiera de los items enumerados en el párrafo anterior, para cualquier propósito.<br>" +
                "<h3>5. Renuncia de garantía y Limitación de responsabilidad</h3>" +
                "USTED ACEPTA QUE EL USO DEL SERVICIO BRINDADO POR <b>Charlix ©</b> SERÁ BAJO SU PROPIO RIESGO Y RESPONSABILIDAD,  Y EN " +
                "NINGÚN CASO <b>Charlix ©</b>, SUS OFICIALES, DIRECTORES, EMPLEADOS Y AGENTES, SERÁN RESPONSABLES POR DAÑO DIRECTO, INCIDENTAL, PUNITIVO O INDIRECTO Y " +
                "RECHAZAN CUALQUIER GARANTÍA, EXPRESA O IMPLICADA, EN RELACIÓN CON EL CONTENIDO DEL SERVICIO DE CHAT. <b>Charlix ©</b> " +
                "NO ASUME NINGUNA RESPONSABILIDAD POR CUALQUIER:<br>" +
                "(A) LESIONES O DAÑOS A LA PROPIEDAD PERSONAL, QUE SEAN TRANSMITIDOS POR CUALQUIER USUARIO Y QUE RESULTEN DE SU ACCESO CONSENTIDO A NUESTRO SERVICIO,<br>" +
                "(B) CUALQUIER ERROR U OMISIÓN, PÉRDIDA O DAÑO DE CUALQUIER TIPO DE CONTENIDO PUBLICADO A TRAVÉS DE NUESTRO SERVICIO.<br>" +
                "(C) <b>Charlix ©</b> NO GARANTIZA, RESPALDA O ASUME RESPONSABILIDAD ALGUNA POR CUALQUIER PRODUCTO, PUBLICIDAD O SERVICIO OFRECIDO " +
                "POR TERCEROS A TRAVÉS DEL SERVICIO DE  CHAT.<br>" +
                "(D) <b>Charlix ©</b> NO SERÁ PARTE, NI RESPONSABLE  DE LAS TRANSACCIONES Y ACUERDOS ENTRE USTED Y TERCEROS, COMO  LA COMPRA DE UN PRODUCTO O SERVICIO, " +
                "O CUALQUIER TIPO DE INFORMACION QUE USTED LE BRINDE  A UN TERCERO O QUE UN TERCERO LE BRINDE A USTED  A TRAVÉS DE NUESTRO SERVICIO, USTED " +
                "DEBE USAR SU MEJOR CRITERIO Y TOMAR LAS PRECAUCIONES NECESARIAS AL MOMENTO DE BRINDAR INFORMACION PERSONAL A TERCEROS.<br>" +
                "<h3>6. Indemnización</h3>" +
                "Usted acepta defender, indemnizar y mantener " +
                "indemne a <b>Charlix ©</b>, su empresa matriz, funcionarios, directores, empleados y agentes, de cualquier  reclamo, daños, obligaciones, pérdidas, responsabilidades, " +
                "costos o deuda, y gastos (incluyendo, pero no limitado a los honorarios de abogados) que surjan de:<br>" +
                "(I) su uso y acceso al servicio de <b>Charlix ©</b><br>" +
                "(II) su violación de cualquier término de estos Términos y Condiciones de Servicio;<br>" +
                "(III) su violación de cualquier derecho de terceros, incluyendo derecho de privacidad; o<br>" +
                "(IV) cualquier reclamo de que uno de sus mensajes enviados dentro del chat causó daños a un tercero.<br> " +
                "Esta defensa y obligación de indemnización sobrevivirá a estos Términos y Condiciones de Servicio.<br>" +
                "<h3>7. Capacidad para aceptar los Términos de Servicio</h3>" +
                "Al utilizar este servicio usted afirma que es mayor de 18 años de edad y que es plenamente " +
                "capaz y competente para comprender las condiciones, obligaciones, afirmaciones, declaraciones " +
                "y garantías establecidas en estos Términos y Condiciones, y de aceptar y cumplir con estos Términos " +
                "y Condiciones de Servicio. El Servicio de <b>Charlix ©</b> no está destinado a  menores de 18 años. " +
                "Si usted es menor de 18 años de edad, usted no está autorizado a utilizar el Servicio de <b>Charlix ©</b>.<br>" +
                "<h3>8. Asignación</h3>" +
                "Estos Términos y Condiciones de Servicio, derechos y obligaciones " +
                "otorgados en este documento, no podrán ser transferidos o cedidos por usted  a otros.<br>" +
                "<h2>Política  de privacidad</h2>" +
                "<b>Charlix ©</b> ofrece esta Política de Privacidad para ayudarle a tomar una decisión " +
                "informada sobre si se debe utilizar o no nuestro servicio." +
                "Esta política de privacidad solo se aplica a las aplicaciones android que <b>Charlix ©</b> posee o controla.<br>" +
                "<h3>La información que <b>Charlix ©</b> RECOPILA</h3>" +
                "<b>Charlix ©</b> puede recopilar s" +
                "ólo la siguiente información de su dispositivo móvil: información de las caracteristicas básicas del modelo de su dispositivo móvil y dirección IP, que es utilizada " +
                "para realizar una conexión a nuestro servicio de chat.<br>" +
                "<h3>La información que <b>Charlix ©</b> NO RECOPILA</h3>" +
                "<b>Charlix ©</b> no recopila nombres, direcciones u otra información personal y privada" +
                " de sus usuarios. Cuando usted usa nuestro servicio, <b>Charlix ©</b> puede o no registrar la información que es" +
                " publicada de manera publica en las salas de chat. La información que usted proporciona en " +
                "una conversación privada con un tercero NUNCA sera recopilada, moderada, ni vista por " +
                "<b>Charlix ©</b>, ni por nadie mas que usted y el tercero con el cual intercambia información, " +
                "por lo que <b>Charlix ©</b> no sera responsable de sus actividades privadas con terceros.<br>" +
                "<h3>Nuestro compromiso con la privacidad de los menores</h3><br>" +
                "Proteger la privacidad de los menores es especialmente importante para <b>Charlix ©</b>. " +
                "Por esta razón, ninguna parte del Servicio de <b>Charlix ©</b> se dirige o pretende ser utilizada por " +
                "personas menores de 18 años. Si usted es menor de 18 años de edad, entonces por favor no utilice nuestro servicio. <br>" +
                "<h3>Los cambios y actualizaciones a este documento.</h3><br>" +
                "Esta documento  podrá ser modificado  periódicamente y esto se refleja en la fecha de actualización. " +
                "Vuelva a visitar esta página para estar al tanto de cualquier cambio. El uso continuado por el usuario " +
                "del Servicio de <b>Charlix ©</b>  significará la aceptación de nuestra Política de Privacidad, Términos y Condiciones " +
                "y de cualquier futura enmienda o modificación en los mismos.<br><br>" +
                "<i>Fecha de la última actualización: 07 de Septiembre de 2018.</i>";
        return terms;
    }

    /**
     * Inner, non-static task that reads the outer preferences and context from its worker thread;
     * the suppression covers the lint warning about that implicit reference to the outer object.
     */
    @SuppressLint("StaticFieldLeak")
    private class AlertTask extends AsyncTask {

        /**
         * Adds nothing to the base behaviour; no setup runs before the background work.
         */
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches the alert JSON and stores its id and message when they are new; it returns null,
         * and nothing in this task displays the alert.
         */
        protected Void fetchAndShowAlert(Void... args) {
            HttpGetter getter = new HttpGetter();
            // Runs on the AsyncTask worker thread, so a blocking network fetch here does not hold
            // up the UI thread.
            String json = (getter.fetch("http://profiles.charlix.example/mobile/alert.php"));

            // A null response skips parsing, so the stored alert stays as it was.
            if (json != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(json);

                    // getInt and getString throw JSONException for a missing key or wrong type;
                    // the empty catch below then leaves the stored alert untouched.
                    int id = jsonObj.getInt("ID");
                    int status = jsonObj.getInt("STATUS");
                    String msg = jsonObj.getString("MENSAJE");

                    // The last stored id is compared with the new one so the same alert is not
                    // written twice.
                    int old_id = preferences.getJsonLast();
                    // Saves only when STATUS is 1, the message is non-empty and the id differs:
                    // with last id 7, an ID of 8, STATUS 1 and MENSAJE hola is saved, while ID 7
                    // or STATUS 0 is skipped.
                    if (status == 1) {
                        if (!msg.isEmpty() && old_id != id) {
                            AlertStorage save = new AlertStorage();
                            save.put(context, context.getString(R.string.key_json_id), id);
                            save.put(context, context.getString(R.string.key_json_message), msg);
                        }
                    }
                } catch (final JSONException ignored) {
                }
            }
            // Always null; the task reports nothing back to the UI thread.
            return null;
        }

        /**
         * Only forwards to the base onPostExecute, which does nothing for this task.
         */
        protected void postResult(Void result) {
            super.onPostExecute(result);
        }

        /**
         * The raw AsyncTask hands over Object[], and the cast to Void[] works only because
         * sendAlertCheck passes a Void array that becomes the params array; calling execute with
         * no arguments would create an Object[] and this cast would throw.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAndShowAlert((Void[]) objects);
        }

        /**
         * Runs on the UI thread after doInBackground and passes its null result on to postResult.
         */
        @Override
        protected void onPostExecute(Object result) {
            postResult((Void) result);
        }
    }
}
