/*
 * Declares a reader that loads an Excel sheet's geometry for a PDF template and returns a Result
 * holding either the geometry or an error message, so callers check isSuccess instead of catching
 * exceptions.
 */
package com.fenratra.ai.hearing.flow.xfp;

/**
 * PDFテンプレート（Excelシート）のジオメトリを読み取る元。
 */
public interface PdfTemplateSource {

    /**
     * テンプレートのシートを読み取る。失敗はエラーの Result で返し、例外は投げない。
     */
    Result read(String templatePath, String sheetName);

    /**
     * 読み取り結果。ok() と error() はそれぞれ一方の要素だけを設定する。
     */
    record Result(PdfSheetGeometry geometry, String error) {
        public static Result ok(PdfSheetGeometry geometry) {
            return new Result(geometry, null);
        }

        public static Result error(String message) {
            return new Result(null, message);
        }

        /**
         * Success depends on geometry alone, so a Result with both fields null counts as a failure
         * with no message.
         */
        public boolean isSuccess() {
            return geometry != null;
        }
    }
}
