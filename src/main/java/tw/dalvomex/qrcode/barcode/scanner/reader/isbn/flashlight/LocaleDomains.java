/*
 * Maps the country of the first configured locale to a domain suffix through a fixed table. Both
 * getters use this same lookup.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The search site's domain suffix for the device's country, "com" for a country without one of
 * its own.
 */
final class LocaleDomains {

    private static final String DEFAULT_DOMAIN = "com";
    private static final Map<String, String> COUNTRY_DOMAINS = new HashMap<>();

    static {
        COUNTRY_DOMAINS.put("AU", "com.au");
        COUNTRY_DOMAINS.put("BR", "com.br");
        COUNTRY_DOMAINS.put("CA", "ca");
        COUNTRY_DOMAINS.put("CN", "cn");
        COUNTRY_DOMAINS.put("DE", "de");
        COUNTRY_DOMAINS.put("ES", "es");
        COUNTRY_DOMAINS.put("FR", "fr");
        COUNTRY_DOMAINS.put("GB", "co.uk");
        COUNTRY_DOMAINS.put("HK", "com.hk");
        COUNTRY_DOMAINS.put("IN", "co.in");
        COUNTRY_DOMAINS.put("IT", "it");
        COUNTRY_DOMAINS.put("JP", "co.jp");
        COUNTRY_DOMAINS.put("KR", "co.kr");
        COUNTRY_DOMAINS.put("NL", "nl");
        COUNTRY_DOMAINS.put("RU", "ru");
        COUNTRY_DOMAINS.put("TW", "com.tw");
    }

    private LocaleDomains() {
    }

    static String getProductSearchDomain(Context context) {
        return domainFor(context);
    }

    static String getBookSearchDomain(Context context) {
        return domainFor(context);
    }

    private static String domainFor(Context context) {
        // getLocales needs API level 24 or later; index 0 is the user's first preferred locale.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String domain = COUNTRY_DOMAINS.get(locale.getCountry());
        // A locale with no country, or with a country missing from the table, gets DEFAULT_DOMAIN:
        // FR gives fr, but MX gives com.
        return domain == null ? DEFAULT_DOMAIN : domain;
    }
}
