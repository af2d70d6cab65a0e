/*
 * Builds Package and Track objects from the server's JSON responses and reports whether anything
 * changed compared with a list held from an earlier read. The public readPackages methods first
 * fill newPackages from the package-list stream. For each new package, they either copy the old
 * package's tracks when the last-update dates match, or download its tracking through readPackage.
 * Packages left without any track are then dropped, and the rest are sorted by date. JSON and I/O
 * failures reach callers as ConnectionException.
 */
package br.com.velrelia.muambatracker.api;

import android.util.Log;

import br.com.velrelia.muambatracker.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResponseProcessor {

    /**
     * If trackingNumber matches no package in oldPackages, nothing is reset and the call behaves
     * exactly like the three-argument form.
     */
    public static boolean readPackages(HttpHandler httpHandler, List<Package> oldPackages, List<Package> newPackages, String trackingNumber) throws ConnectionException, InvalidUserNameOrPassword {
        Package oldPackage = findPackageByTrackingNumber(trackingNumber, oldPackages);

        // Resetting the last update forces this package's tracks to be fetched again
        if (oldPackage != null)
            oldPackage.setLastUpdate(new Date(0));

        return readPackages(httpHandler, oldPackages, newPackages);
    }

    /**
     * Parsed packages are appended to newPackages, so any entries it already holds are kept and
     * counted in the size comparison. Of the old packages, only their tracks are read and copied
     * into the new packages.
     */
    public static boolean readPackages(HttpHandler httpHandler, List<Package> oldPackages, List<Package> newPackages) throws ConnectionException, InvalidUserNameOrPassword {
        Log.v(MuambatorClient.APP_NAME, "Reading Remote Packages");
        try {
            readPackages(httpHandler, newPackages);

            Log.v(MuambatorClient.APP_NAME, "Received packages: " + newPackages.size());

            // With 3 old and 4 new packages the result is already true before any package is
            // compared. With equal sizes, a package that appears on only one side is caught in the
            // loop, because it finds no old match.
            boolean evtNewUpdate = newPackages.size() != oldPackages.size();
            Package newPackage, oldPackage;

            for (int i = 0; i < newPackages.size(); i++) {
                newPackage = newPackages.get(i);
                oldPackage = findPackageByTrackingNumber(newPackage.getTrackingNumber(), oldPackages);

                // Here the stored tracks are reused instead of downloaded, so a change is
                // signalled only when tags or one of the five flags differ.
                if (oldPackage != null && Utils.equalsByLastUpdate(newPackage, oldPackage)) {
                    newPackage.addTracks(oldPackage.getTracks());

                    if (!newPackage.getTags().equals(oldPackage.getTags()))
                        evtNewUpdate = true;

                    if (newPackage.isArchived() != oldPackage.isArchived())
                        evtNewUpdate = true;

                    if (newPackage.isTaxed() != oldPackage.isTaxed())
                        evtNewUpdate = true;

                    if (newPackage.isDelivered() != oldPackage.isDelivered())
                        evtNewUpdate = true;

                    if (newPackage.isMarkAsDelivered() != oldPackage.isMarkAsDelivered())
                        evtNewUpdate = true;

                    if (newPackage.isUntraceable() != oldPackage.isUntraceable())
                        evtNewUpdate = true;

                } else {
                    Log.v(MuambatorClient.APP_NAME, "OldPackage: " + (oldPackage != null ? oldPackage.getLastUpdate() : "null") + " NewPackage: " + newPackage.getLastUpdate());
                    evtNewUpdate = true;

                    // readPackage appends the downloaded tracks, which are then sorted by
                    // Utils.TRACK_DATE_COMPARATOR.
                    readPackage(httpHandler, newPackage);
                    newPackage.sortTracks(Utils.TRACK_DATE_COMPARATOR);
                }
            }

            // Filtering runs after the change flag is settled, so dropped packages never affect
            // the returned value. Removal goes through the iterator so the list can shrink while
            // being walked. A package ends up empty when its response has no "pacote" key, or when
            // it reused an old package that had no tracks.
            for (Iterator<Package> i = newPackages.iterator(); i.hasNext(); ) {
                Package pkg = i.next();

                if (pkg.getTracks().isEmpty()) {
                    Log.w(MuambatorClient.APP_NAME, "Package without tracks? Removed from list: " + pkg.getTrackingNumber());
                    i.remove();
                }
            }

            Collections.sort(newPackages, Utils.PACKAGE_DATE_COMPARATOR);

            return evtNewUpdate;

        } catch (JSONException e) {
            throw new ConnectionException(e);

        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Linear scan that returns the first package whose tracking number equals the argument, or
     * null when none does.
     */
    public static Package findPackageByTrackingNumber(String trackingNumber, List<Package> packages) {
        for (Package pkg : packages) {

            if (pkg.getTrackingNumber().equals(trackingNumber))
                return pkg;
        }

        return null;
    }

    private static final int BUFFER_SIZE = 2048;
    private static final String PACKAGE_MARKED_AS_DELIVERED = "Marcado como entregue";
    private static final String UNTRACEABLE_PACKAGE = "Não rastreável";

    /**
     * Pattern is a two-digit day and month, a four-digit year, then 24-hour hours and minutes. It
     * is shared by both package and track date parsing.
     */
    private static final SimpleDateFormat DATE_FORMAT_TRACK = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    private static void readPackages(HttpHandler httpHandler, List<Package> packages) throws ConnectionException, IOException, JSONException, InvalidUserNameOrPassword {
        Log.d(MuambatorClient.APP_NAME, "Reading Packages");
        readPackages(httpHandler, packages, httpHandler.getPackagesStream());
    }

    /**
     * Expects a "pacotes" object keyed by tracking number. Each entry holds boolean flags, a
     * "tags" array and an "ultimo_tracking" object. Any missing key throws JSONException.
     */
    private static void readPackages(HttpHandler httpHandler, List<Package> packages, Reader stream) throws ConnectionException, IOException, JSONException {
        JSONObject response = parseJson(stream);
        JSONObject jsonPackages = response.getJSONObject("pacotes");
        JSONObject jsonPackage;
        Package pkg;
        JSONArray jsonTags;

        for (Iterator<String> i = jsonPackages.keys(); i.hasNext(); ) {
            String jsonPackageName = i.next();
            jsonPackage = jsonPackages.getJSONObject(jsonPackageName);

            pkg = new Package();
            packages.add(pkg);

            pkg.setTrackingNumber(jsonPackageName);
            pkg.setTaxed(jsonPackage.getBoolean("tributado"));
            pkg.setArchived(jsonPackage.getBoolean("arquivado"));
            pkg.setDelivered(jsonPackage.getBoolean("entregue"));
            pkg.setMarkAsDelivered(jsonPackage.getBoolean("marcado_como_entregue"));

            jsonTags = jsonPackage.getJSONArray("tags");

            for (int t = 0; t < jsonTags.length(); t++) {
                // A tag such as " air-mail " is stored as "air mail".
                pkg.addTag(jsonTags.getString(t).trim().replace('-', ' '));
            }

            JSONObject jsonLastTrack = jsonPackage.getJSONObject("ultimo_tracking");

            // Without "datahora" the package is untraceable with a null last update. If the date
            // fails to parse, last update stays unset and untraceable stays false.
            if (jsonLastTrack.has("datahora")) {

                try {
                    pkg.setLastUpdate(DATE_FORMAT_TRACK.parse(jsonLastTrack.getString("datahora")));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                pkg.setUntraceable(true);
                pkg.setLastUpdate(null);
            }
        }
    }

    /**
     * A response without a "pacote" key leaves the package with no tracks, so the caller later
     * drops it.
     */
    private static void readPackage(HttpHandler httpHandler, Package pkg) throws ConnectionException, IOException, JSONException, InvalidUserNameOrPassword {
        Log.v(MuambatorClient.APP_NAME, "Reading Remote Package");
        JSONObject response = parseJson(httpHandler.getPackageStream(pkg.getTrackingNumber()));
        JSONArray jsonTracks;
        JSONObject jsonTrack, jsonPackages;
        Track track;

        if (response.has("pacote")) {
            jsonPackages = response.getJSONObject("pacote");
            jsonTracks = jsonPackages.getJSONObject(pkg.getTrackingNumber()).getJSONArray("tracking");

            // An empty tracking array still yields one track with a null date, so the package
            // survives the caller's empty-track filter.
            if (jsonTracks.length() == 0) {
                track = new Track();
                pkg.addTrack(track);

                if (pkg.isMarkAsDelivered()) {
                    track.setStatusFlag(StatusFlag.DELIVERED_GREEN);
                    track.setSituation(PACKAGE_MARKED_AS_DELIVERED);

                } else {
                    track.setStatusFlag(StatusFlag.UNTRACEABLE_BLACK);
                    track.setSituation(UNTRACEABLE_PACKAGE);
                }

                track.setDate(null);
                return;
            }

            for (int t = 0, ts = jsonTracks.length(); t < ts; t++) {
                jsonTrack = jsonTracks.getJSONObject(t);

                track = new Track();
                pkg.addTrack(track);

                track.setSituation(jsonTrack.getString("situacao"));
                track.setLocation(jsonTrack.getString("local"));
                // The "icone" text is mapped case-insensitively to a StatusFlag.
                track.setStatusFlag(getStatusFlag(jsonTrack.getString("icone")));

                try {
                    track.setDate(DATE_FORMAT_TRACK.parse(jsonTrack.getString("datahora")));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole stream line by line, ending every line with a newline, and closes the reader
     * even on failure. A blank body gives an empty JSONObject: the package-list reader then fails
     * on the missing "pacotes" key, and readPackage adds no tracks.
     */
    private static JSONObject parseJson(Reader stream) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(stream, BUFFER_SIZE);

        try {
            StringBuilder buff = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                buff.append(line).append('\n');
            }

            return buff.toString().trim().length() == 0 ? new JSONObject() : new JSONObject(buff.toString());

        } finally {
            reader.close();
        }
    }

    /**
     * Splits on commas and trims each part, so "a, b ,c" becomes {"tags":["a","b","c"]}. An empty
     * string yields a single empty tag.
     */
    public static String getAddPackageRequest(String tags) {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonTags = new JSONArray();
            String[] split = tags.split(",");

            for (int i = 0; i < split.length; i++)
                jsonTags.put(i, split[i].trim());

            json.put("tags", jsonTags);

            return json.toString();

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * "Green" maps to DELIVERED_GREEN. "black" and any unrecognised text both map to
     * UNTRACEABLE_BLACK.
     */
    private static StatusFlag getStatusFlag(String status) {

        status = status.toLowerCase();

        return "green".equals(status) ?
                StatusFlag.DELIVERED_GREEN :
                "blue".equals(status) ?
                        StatusFlag.GOING_TO_DELIVERY_BLUE :
                        "red".equals(status) ?
                                StatusFlag.WAITING_RETRIEVE_RED :
                                "yellow".equals(status) ?
                                        StatusFlag.RECEIVED_YELLOW :
                                        "orange".equals(status) ?
                                                StatusFlag.IN_TRANSIT_ORANGE :
                                                "black".equals(status) ?
                                                        StatusFlag.UNTRACEABLE_BLACK :
                                                        "global".equals(status) ?
                                                                StatusFlag.GLOBAL_GLOBE : StatusFlag.UNTRACEABLE_BLACK;
    }
}
