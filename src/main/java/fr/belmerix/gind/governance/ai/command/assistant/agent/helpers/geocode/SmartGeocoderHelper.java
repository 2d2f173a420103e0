/*
 * Chooses between a Google-backed helper and Nominatim. Google is tried first whenever a key was
 * supplied, and Nominatim serves as the fallback. Each lookup overwrites the provider field, so
 * getActiveProvider reports the source of the most recent call. The language is stored as a short
 * code and turned into an Accept-Language header before it is passed to the Nominatim helper.
 * Instances come either from the lazily created shared one in getInstance or from the public
 * constructor.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

public class SmartGeocoderHelper implements GeocoderHelper {

    public enum Provider {GOOGLE, NOMINATIM}

    /**
     * Stays null when no key is given, which is why every Google path checks for null first.
     */
    private GoogleGeocoderHelper google;   // optionnel si pas de clé
    private final NominatimGeocoderHelper nomi;

    private Provider provider;
    private String language = "fr";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SmartGeocoderHelper INSTANCE;

    /**
     * Reads GOOGLE_API_KEY from the environment. At this point language still holds its default
     * "fr".
     */
    private SmartGeocoderHelper() {
        // Clé Google depuis variable d’environnement (peut être vide)
        String key = System.getenv("GOOGLE_API_KEY");

        if (key != null && !key.isBlank()) {
            this.google = new GoogleGeocoderHelper(key, language);
            this.provider = Provider.GOOGLE;
        } else {
            // Pas de clé -> Nominatim et on ne tentera pas Google
            this.provider = Provider.NOMINATIM;
        }

        // Nominatim toujours prêt pour fallback
        this.nomi = new NominatimGeocoderHelper("MapAgent/1.0", languageHeader(language));
    }

    /**
     * Synchronized so that concurrent first calls still create only one shared instance.
     */
    public static synchronized SmartGeocoderHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SmartGeocoderHelper();
        }
        return INSTANCE;
    }

    /** googleApiKey peut être null/vide → Nominatim sera utilisé. */
    public SmartGeocoderHelper(String googleApiKey, String language) {
        if (language != null && !language.isBlank()) {
            this.language = language;
        }

        if (googleApiKey != null && !googleApiKey.isBlank()) {
            this.google = new GoogleGeocoderHelper(googleApiKey, this.language);
            this.provider = Provider.GOOGLE;
        } else {
            // Pas de clé -> Nominatim direct
            this.provider = Provider.NOMINATIM;
        }

        this.nomi = new NominatimGeocoderHelper("MapAgent/1.0", languageHeader(this.language));
    }

    /**
     * Before any lookup it reports GOOGLE if a key was given and NOMINATIM otherwise. After a
     * lookup it reports whichever provider answered.
     */
    public Provider getActiveProvider() {
        return provider;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        if (language == null || language.isBlank()) return;
        this.language = language;
        if (google != null) {
            google.setLanguage(language);
        }
        // Nominatim receives the header form, for example "de" becomes "de-DE,de;q=0.9", while
        // Google receives the short code.
        nomi.setLanguage(languageHeader(language));
    }

    @Override
    public GJaxbPointType geocodeCity(String place) {
        // Si Google dispo, on l’essaie d’abord
        if (google != null) {
            GJaxbPointType p = google.geocodeCity(place);
            // A null point, a point with unset coordinates, or a point at exactly 0,0 all count as
            // failure and trigger the Nominatim fallback.
            if (!isZero(p)) {
                this.provider = Provider.GOOGLE;
                return p;
            }

        }
        // Fallback Nominatim
        GJaxbPointType p = nomi.geocodeCity(place);
        this.provider = Provider.NOMINATIM;
        return p == null ? new GJaxbPointType() : p;
    }

    @Override
    public Address reverseGeocode(double lat, double lon) {
        // Only a null Address from Google leads to the fallback. Nominatim then throws
        // IllegalArgumentException for coordinates outside the valid ranges.
        if (google != null) {
            Address a = google.reverseGeocode(lat, lon);
            if (a != null) {
                this.provider = Provider.GOOGLE;
                return a;
            }
        }
        Address a = nomi.reverseGeocode(lat, lon);
        // Set even when Nominatim returns null.
        this.provider = Provider.NOMINATIM;
        return a;
    }

    // Helpers
    private static boolean isZero(GJaxbPointType p) {
        if (p == null) return true;
        double lat = p.getLatitude() != null ? p.getLatitude().doubleValue() : 0.0;
        double lon = p.getLongitude() != null ? p.getLongitude().doubleValue() : 0.0;
        return lat == 0.0 && lon == 0.0;
    }

    /**
     * Applies the same expansion rules as Nominatim's setLanguage, and additionally maps a null or
     * blank input to "fr-FR,fr;q=0.9".
     */
    private static String languageHeader(String lang) {
        if (lang == null || lang.isBlank()) return "fr-FR,fr;q=0.9";
        if (lang.contains(",") || lang.contains(";")) return lang;
        if (lang.length() == 2) return lang + "-" + lang.toUpperCase() + "," + lang + ";q=0.9";
        return lang;
    }
}
