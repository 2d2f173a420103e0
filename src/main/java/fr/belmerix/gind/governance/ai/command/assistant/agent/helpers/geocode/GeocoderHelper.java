/*
 * Declares a geocoding contract: turning a place name into a point, turning coordinates into a
 * structured address, and getting or setting the language used for results. Implementations return
 * values in the nested Address type, which can also render itself as a single comma-separated
 * line.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

public interface  GeocoderHelper {
    String getLanguage();
    void setLanguage(String language);
    GJaxbPointType geocodeCity(String place);
    Address reverseGeocode(double lat, double lon);

        /**
         * Plain mutable holder that implementations fill field by field; any field can be null
         * when the geocoding service did not supply it.
         */
        public static class Address {
            // Raw display name fallback
            public String displayName;

            // Structured fields (may be null if absent)
            public String houseNumber;
            public String road;          // “street”
            public String neighbourhood; // quartier
            public String suburb;        // banlieue/commune
            public String postcode;      // code postal
            public String city;          // “city” ou “town” ou “village” (fallback)
            public String county;        // département / comté
            public String state;         // région / état
            public String country;
            public String countryCode;   // ISO alpha-2 en minuscules (fr, us, …)

            // Raw coordinates as returned by the service
            public String lat;
            public String lon;

            /**
             * Joins only houseNumber, road, postcode, city, state and country, so neighbourhood,
             * suburb and county never appear. For example, houseNumber "10", road "Main St", a
             * blank postcode and city "Lyon" give "10, Main St, Lyon".
             */
            public String toSingleLine() {
                String[] parts = {
                        nonEmpty(houseNumber),
                        nonEmpty(road),
                        nonEmpty(postcode),
                        nonEmpty(city),
                        nonEmpty(state),
                        nonEmpty(country)
                };
                StringBuilder sb = new StringBuilder();
                for (String p : parts) {
                    if (p != null) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(p);
                    }
                }
                // When every chosen field is null or blank, displayName is returned as is, which
                // may itself be null.
                return sb.length() == 0 ? displayName : sb.toString();
            }

            /**
             * Turns blank strings into null so the join loop skips them as if they were absent.
             */
            private static String nonEmpty(String v) {
                return (v == null || v.isBlank()) ? null : v;
            }

            @Override
            public String toString() {
                return "Address{" +
                        "displayName='" + displayName + '\'' +
                        ", houseNumber='" + houseNumber + '\'' +
                        ", road='" + road + '\'' +
                        ", neighbourhood='" + neighbourhood + '\'' +
                        ", suburb='" + suburb + '\'' +
                        ", postcode='" + postcode + '\'' +
                        ", city='" + city + '\'' +
                        ", county='" + county + '\'' +
                        ", state='" + state + '\'' +
                        ", country='" + country + '\'' +
                        ", countryCode='" + countryCode + '\'' +
                        ", lat='" + lat + '\'' +
                        ", lon='" + lon + '\'' +
                        '}';
            }
        }
}
