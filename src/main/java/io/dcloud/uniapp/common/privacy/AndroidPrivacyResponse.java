package io.dcloud.uniapp.common.privacy;

/**
 * The app's androidPrivacy.json (read with fastjson). prompt "template" asks for the dialog;
 * version is stored once the user accepts.
 */
public class AndroidPrivacyResponse {
    /**
     * These defaults stand when the JSON lacks the key; the dialog texts stay null instead.
     */
    public String version = "";
    public String prompt = "";
    public String title;
    public String message;
    public String buttonAccept;
    public String buttonRefuse;
    /** Texts of the dialog shown after a refusal. */
    public SecondDTO second;
    public StylesDTO styles;
    /**
     * Created up front so disagreeMode can be read without a null check; all its flags default to
     * false.
     */
    public DisagreeModeDTO disagreeMode = new DisagreeModeDTO();

    public static class SecondDTO {
        public String title;
        public String message;
        public String buttonAccept;
        public String buttonRefuse;
    }

    public static class StylesDTO {
        public String backgroundColor;
        public String borderRadius;
        public TitleDTO title;
        public ButtonAcceptDTO buttonAccept;
        public ButtonRefuseDTO buttonRefuse;

        public static class TitleDTO {
            public String color;
        }

        public static class ButtonAcceptDTO {
            public String color;
        }

        public static class ButtonRefuseDTO {
            public String color;
        }
    }

    /** support: refusing is allowed; visitorEntry: the second dialog's refusal enters as a visitor. */
    public static class DisagreeModeDTO {
        public boolean support;
        public boolean visitorEntry;
        public boolean showAlways;
    }
}
