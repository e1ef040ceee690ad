package com.solrafen.snappii.ui.view;

/**
 * A report (PDF or spreadsheet) that the backend made from a submitted form, as parsed from a
 * "report" entry of the submit answer. formId is set by the submitter to the form it came from.
 */
public class SharedReport {

    public enum Type {
        PDF("application/pdf"),
        EXCEL("application/vnd.ms-excel"),
        UNKNOWN("*/*");

        private final String mimeType;

        Type(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }

        /**
         * Reads reportContentType, given either as a MIME type or as a short name ("pdf", "xls",
         * "xlsx", "excel"); anything else is UNKNOWN.
         */
        public static Type fromValue(String value) {
            if (value == null) {
                return UNKNOWN;
            }
            String type = value.trim().toLowerCase();
            if (type.equals("pdf") || type.equals(PDF.mimeType)) {
                return PDF;
            }
            if (type.equals("xls") || type.equals("xlsx") || type.equals("excel") || type.equals(EXCEL.mimeType)
                    || type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                return EXCEL;
            }
            return UNKNOWN;
        }
    }

    public String formId;
    public String name;
    public String url;
    public String reportId;
    public boolean isComplete;
    public Type type;
}
