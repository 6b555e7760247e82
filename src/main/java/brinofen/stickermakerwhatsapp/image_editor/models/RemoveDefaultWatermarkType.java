/*
 * Lists the ways the default watermark can be removed. Only the four purchase options map to a SKU
 * and an INR price; the three reward-style options have neither.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

public enum RemoveDefaultWatermarkType {

    INVITE_FRIENDS_IN_CONTACTS,
    WATCH_REWARDED_VIDEO,
    SHARE_ABOUT_MTM_ON_FACEBOOK,
    ADS_ONLY_FOR_ONE_YEAR,
    BUY_PREMIUM_FOR_ONE_MONTH,
    BUY_PREMIUM_FOR_ONE_YEAR,
    BUY_PREMIUM_FOR_LIFE_TIME;

    public String getSku() {
        // The invite, rewarded-video and Facebook-share constants match no case and fall through
        // to null.
        switch (this) {
            case ADS_ONLY_FOR_ONE_YEAR: {
                return "rdwt.ads_only_for_one_year";
            }
            case BUY_PREMIUM_FOR_LIFE_TIME: {
                return "rdwt.life";
            }
            case BUY_PREMIUM_FOR_ONE_YEAR: {
                return "rdwt.year";
            }
            case BUY_PREMIUM_FOR_ONE_MONTH: {
                return "rdwt.month";
            }
        }
        return null;
    }

    public String getPriceInInr() {
        // The price is a string, such as "150" for one year. Non-purchase options get an empty
        // string rather than null.
        switch (this) {
            case ADS_ONLY_FOR_ONE_YEAR: {
                return "30";
            }
            case BUY_PREMIUM_FOR_LIFE_TIME: {
                return "250";
            }
            case BUY_PREMIUM_FOR_ONE_YEAR: {
                return "150";
            }
            case BUY_PREMIUM_FOR_ONE_MONTH: {
                return "15";
            }
        }
        return "";
    }

    public static RemoveDefaultWatermarkType from(String name) {

        // Only the four purchase names are recognised, and only in exact upper case. The reward
        // names or any other text return null.
        switch (name) {
            case "ADS_ONLY_FOR_ONE_YEAR": {
                return ADS_ONLY_FOR_ONE_YEAR;
            }
            case "BUY_PREMIUM_FOR_LIFE_TIME": {
                return BUY_PREMIUM_FOR_LIFE_TIME;
            }
            case "BUY_PREMIUM_FOR_ONE_YEAR": {
                return BUY_PREMIUM_FOR_ONE_YEAR;
            }
            case "BUY_PREMIUM_FOR_ONE_MONTH": {
                return BUY_PREMIUM_FOR_ONE_MONTH;
            }
            default: {
                return null;
            }
        }

    }


    @Override
    public String toString() {
        // The constant names are already upper case, so this equals name(), and for the purchase
        // types it round-trips through from.
        return name().toUpperCase();
    }
}
