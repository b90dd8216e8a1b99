/*
 * Writes one jxl spreadsheet sheet from a list of ModelExport rows. Rows 0 to 2 hold the title, a
 * date subtitle and the selected accounts, each merged across as many columns as there are
 * headers. Row 3 stays empty, row 4 holds the headers, and data starts at row 5. The export option
 * picks which fields go in each column and which totals follow after one blank row. create()
 * catches write errors, shows them in a dialog and returns false; on success it returns true.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class FileXLS {
    private static final String TAG = "FILE_XLS";

    private final Context context;
    private final String title; // Título del archivo XLS
    /**
     * Not final because writeCurrentDate replaces an empty subtitle with today's date and keeps it
     * here, so later writes reuse that text.
     */
    private String subtitle; // Subtítulo de fecha del archivo XLS
    private final List<ModelExport> listExport; // List que almacena objetos ModelExport
    /**
     * Its size sets how wide the merged title rows are: with 8 headers, rows 0 to 2 span columns 0
     * through 7.
     */
    private final List<String> listHeaders; // List que tiene los encabezados del archivo XLS

    private final CustomDialog customDialog;
    private final Functions functions;

    // Tipos de exportación
    private final static int MOVEMENT_LIST = 0;
    /**
     * Values accepted by create's optionExportXLS; each one chooses a column layout and a set of
     * totals.
     */
    private final static int REPORT_BY_CATEGORY = 1;
    private final static int REPORT_BY_DATE  = 2;
    private final static int REPORT_BY_DATE_DAY  = 3;
    private final static int AGENDA  = 4;
    private final static int TRENDS_BY_CATEGORY = 5;

    public FileXLS(Context context, String title, String subtitle, List<ModelExport> listExport, List<String> listHeaders) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.listExport = listExport;
        this.listHeaders = listHeaders;
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
    } // END constructor

    /**
     * Builds, writes and closes the workbook in one pass. True is returned only after wb.close();
     * every caught error path returns false.
     */
    public boolean create(File destFile, int optionExportXLS){
        try {
            WorkbookSettings ws = new WorkbookSettings();
            // The network country ISO code is passed as the Locale's language argument.
            ws.setLocale(new Locale(getIsoCode()));
            WritableWorkbook wb = Workbook.createWorkbook(destFile, ws);
            WritableSheet sheet = wb.createSheet(title, 0);
            SheetSettings settings = sheet.getSettings();

            settings.setShowGridLines(false);
            // Column width is counted in characters and applies to every column, because no column
            // sets its own width.
            settings.setDefaultColumnWidth(15);

            // Formatos
            WritableCellFormat subtitleFormat = getCellFormat("text");
            WritableCellFormat moneyFormat = getCellFormat("money");
            WritableCellFormat dateFormat = getCellFormat("date");
            WritableCellFormat timeFormat = getCellFormat("time");
            WritableCellFormat textFormat = getCellFormat("text");
            WritableCellFormat totalFormat = getCellFormat("total");

            textFormat.setAlignment(Alignment.CENTRE);

            // Título del en documento
            writeTitle(sheet);
            // Subtítulo (Fecha) del archivo XLS
            writeCurrentDate(sheet);
            // Subtítulo (Cuenta seleccionada) del archivo XLS
            writeSelectedAccount(sheet);
            // Encabezados del archivo XLS
            writeHeaders(sheet);

            // Agregar data a la celda
            int rowIndex = 5;

            // With an empty list only the title block and headers are written and no totals row
            // appears. This also means the total getters never run on an empty list.
            if (!listExport.isEmpty()) {

                for (int i=0; i<listExport.size(); i++){
                    ModelExport mex = listExport.get(i);

                    // Any option outside 0 to 5 matches no case, so the row gets no cells but
                    // rowIndex still advances.
                    switch (optionExportXLS) {
                        case MOVEMENT_LIST:
                            sheet.addCell(new Number(0, rowIndex, mex.getPeriod(), textFormat));
                            sheet.addCell(new DateTime(1, rowIndex, mex.getDate(), dateFormat));
                            sheet.addCell(new DateTime(2, rowIndex, mex.getTime(), timeFormat));
                            sheet.addCell(new Label(3, rowIndex, mex.getAccount(), subtitleFormat));
                            sheet.addCell(new Label(4, rowIndex, mex.getCategory(), subtitleFormat));
                            sheet.addCell(new Number(5, rowIndex, mex.getIncome(), moneyFormat));
                            sheet.addCell(new Number(6, rowIndex, mex.getExpense(), moneyFormat));
                            sheet.addCell(new Label(7, rowIndex, mex.getDetail(), subtitleFormat));
                            break;
                        case REPORT_BY_CATEGORY:
                            sheet.addCell(new Number(0, rowIndex, mex.getPeriod(), textFormat));
                            sheet.addCell(new Label(1, rowIndex, mex.getConcept(), subtitleFormat));
                            sheet.addCell(new Number(2, rowIndex, mex.getAmount(), moneyFormat));
                            break;
                        case REPORT_BY_DATE:
                            sheet.addCell(new Number(0, rowIndex, mex.getPeriod(), textFormat));
                            sheet.addCell(new Label(1, rowIndex, mex.getConcept(), subtitleFormat));
                            sheet.addCell(new Number(2, rowIndex, mex.getIncome(), moneyFormat));
                            sheet.addCell(new Number(3, rowIndex, mex.getExpense(), moneyFormat));
                            break;
                        case REPORT_BY_DATE_DAY:
                            sheet.addCell(new Number(0, rowIndex, mex.getPeriod(), textFormat));
                            sheet.addCell(new Label(1, rowIndex, mex.getConcept(), subtitleFormat));
                            sheet.addCell(new Number(2, rowIndex, mex.getIncome(), moneyFormat));
                            sheet.addCell(new Number(3, rowIndex, mex.getExpense(), moneyFormat));
                            sheet.addCell(new Label(4, rowIndex, mex.getDetail(), subtitleFormat));
                            break;
                        case AGENDA:
                            sheet.addCell(new Number(0, rowIndex, mex.getPeriod(), textFormat));
                            sheet.addCell(new Number(1, rowIndex, mex.getIncome(), moneyFormat));
                            sheet.addCell(new Number(2, rowIndex, mex.getExpense(), moneyFormat));
                            sheet.addCell(new Number(3, rowIndex, mex.getBalance(), moneyFormat));
                            break;
                        case TRENDS_BY_CATEGORY:
                            // A non-empty concept marks a group heading row, with blank cells in
                            // columns 1 and 2. Other rows put category and amount in columns 1 and
                            // 2. The total at the end still sums getAmount over every row, heading
                            // rows included.
                            if (!mex.getConcept().isEmpty()) {
                                sheet.addCell(new Label(0, rowIndex, mex.getConcept(), subtitleFormat));
                                sheet.addCell(new Label(1, rowIndex, "", subtitleFormat));
                                sheet.addCell(new Label(2, rowIndex, "", subtitleFormat));
                            } else {
                                sheet.addCell(new Label(0, rowIndex, "", subtitleFormat));
                                sheet.addCell(new Label(1, rowIndex, mex.getCategory(), subtitleFormat));
                                sheet.addCell(new Number(2, rowIndex, mex.getAmount(), moneyFormat));
                            }
                            break;
                    } // END switch
                    rowIndex++;
                } // END for

                // The extra step leaves one blank row before the totals. With 3 items the data
                // fills rows 5 to 7, the loop ends at 8, and the totals land in row 9.
                rowIndex++;

                // Total
                switch (optionExportXLS) {
                    // Totals sit under the same columns that hold the summed money values in the
                    // data rows.
                    case MOVEMENT_LIST:
                        sheet.addCell(new Number(5, rowIndex, getTotalIncome(), totalFormat));
                        sheet.addCell(new Number(6, rowIndex, getTotalExpense(), totalFormat));
                        break;
                    case REPORT_BY_CATEGORY:
                        Log.i(TAG, "Report by category");
                        sheet.addCell(new Number(2, rowIndex, getTotalAmount(), totalFormat));
                        break;
                    case REPORT_BY_DATE:
                        sheet.addCell(new Number(2, rowIndex, getTotalIncome(), totalFormat));
                        sheet.addCell(new Number(3, rowIndex, getTotalExpense(), totalFormat));
                        break;
                    case REPORT_BY_DATE_DAY:
                        Log.i(TAG, "Report by day");
                        sheet.addCell(new Number(2, rowIndex, getTotalIncome(), totalFormat));
                        sheet.addCell(new Number(3, rowIndex, getTotalExpense(), totalFormat));
                        break;
                    // The balance in column 3 has no total, so only income and expense get summed
                    // here.
                    case AGENDA:
                        sheet.addCell(new Number(1, rowIndex, getTotalIncome(), totalFormat));
                        sheet.addCell(new Number(2, rowIndex, getTotalExpense(), totalFormat));
                        break;
                    case TRENDS_BY_CATEGORY:
                        sheet.addCell(new Number(2, rowIndex, getTotalAmount(), totalFormat));
                        break;
                }

            } // END if

            // Escribir el archivo en formato .XLS
            wb.write();
            wb.close();
            return true;

        } catch (IOException e) {
            // IOException can come from creating or writing the workbook file; the message names
            // the destination file.
            customDialog.showDialog(R.string.message_attention_21, destFile.getName()+"\n error: "+e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: "+e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            customDialog.showDialog(R.string.message_attention_29, "ArrayIndexOutOfBoundsException!\nerror: "+e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: "+e.getMessage());
        } catch (WriteException | OutOfMemoryError e) {
            customDialog.showDialog(R.string.message_attention_29, "WriteException!\nerror: "+e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: "+e.getMessage());
        }

        return false;
    } // END create

    /**
     * Handles "date", "time", "number", "money" and "total". Any other option, such as "text",
     * keeps the Tahoma 10 format made here. The first four options replace the format and then get
     * the thin grey border and the font applied below.
     */
    private WritableCellFormat getCellFormat(String option) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 10);
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            if(option.equals("date")){
                format = new WritableCellFormat(DateFormats.FORMAT2);
            }
            if(option.equals("time")){
                format = new WritableCellFormat(DateFormats.FORMAT7);
            }
            if(option.equals("number")){
                format = new WritableCellFormat(NumberFormats.FLOAT);
            }
            if(option.equals("money")){
                format = new WritableCellFormat(new NumberFormat("0.00"));
            }

            format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50);
            // The date and number constructors take no font, so Tahoma 10 is set again after they
            // run.
            format.setFont(font);

            // "total" throws away everything set above and builds a bold 0.00 format with a double
            // black border and a pale blue background.
            if(option.equals("total")){
                WritableFont fontBold = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.BOLD);
                format = new WritableCellFormat(new NumberFormat("0.00"));
                format.setBorder(Border.ALL, BorderLineStyle.DOUBLE, Colour.BLACK);
                format.setBackground(Colour.PALE_BLUE);
                format.setFont(fontBold);
            }

        } catch (WriteException e) {
            // If a setter fails, the format is returned with only the settings applied before the
            // exception.
            Log.e(TAG, "Error: "+e.getMessage());
        }
        return format;
    } // END CellFormat

    private String getIsoCode(){
        // requireNonNull throws NullPointerException when the service lookup returns null; create
        // does not catch that exception.
        return Objects.requireNonNull((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    }

    /**
     * Sums income over the whole list. An empty list gives 0.
     */
    private double getTotalIncome(){
        double totalIncome = 0;
        for (int i=0; i<listExport.size(); i++){
            ModelExport mex = listExport.get(i);
            totalIncome += mex.getIncome();
        }
        return totalIncome;
    } // END getTotalIncome

    private double getTotalExpense(){
        double totalExpense = 0;
        for (int i=0; i<listExport.size(); i++){
            ModelExport mex = listExport.get(i);
            totalExpense += mex.getExpense();
        }
        return totalExpense;
    } // END getTotalExpense

    /**
     * Used by the category report and the trends export. In trends the heading rows also add their
     * amount.
     */
    private double getTotalAmount(){
        double totalAmount = 0;
        for (int i=0; i<listExport.size(); i++){
            ModelExport mex = listExport.get(i);
            totalAmount += mex.getAmount();
        }
        return totalAmount;
    } // END getTotalAmount

    private void writeTitle(WritableSheet sheet){
        WritableFont headerFont= new WritableFont(WritableFont.TAHOMA, 14, WritableFont.BOLD);
        WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
        try {
            headerFormat.setAlignment(Alignment.CENTRE);
            // Merges row 0 from column 0 to the last header column. With 4 headers that is columns
            // 0 to 3.
            sheet.mergeCells(0, 0, listHeaders.size()-1, 0);
            sheet.addCell(new Label(0, 0, title, headerFormat));
        } catch (WriteException e) {
            Log.i(TAG, "Error: "+e.getMessage());
        }
    } // END writeTitle

    private void writeCurrentDate(WritableSheet sheet){
        WritableFont headerFont = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
        try {
            // An empty subtitle becomes the complete form of the current date from Functions.
            if(subtitle.equals("")){
                subtitle = functions.getCompleteDate(functions.getDate());
            }
            headerFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 1, listHeaders.size()-1, 1);
            sheet.addCell(new Label(0, 1, subtitle, headerFormat));
        } catch (WriteException e) {
            Log.e(TAG, "Error: "+e.getMessage());
        }
    } // END writeCurrentDate

    private void writeSelectedAccount(WritableSheet sheet){
        WritableFont headerFont= new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
        try {
            headerFormat.setAlignment(Alignment.CENTRE);
            // Row 2 is merged like the title rows and gets the accounts text from
            // Functions.getSelectedAccounts.
            sheet.mergeCells(0, 2, listHeaders.size()-1, 2);
            // Obtener cuentas seleccionadas
            Database helper = new Database(context);
            String listAccounts = functions.getSelectedAccounts(helper);
            sheet.addCell(new Label(0, 2, listAccounts, headerFormat));
        } catch (WriteException e) {
            Log.e(TAG, "Error: "+e.getMessage());
        }
    } // END writeSelectedAccount

    private void writeHeaders(WritableSheet sheet){
        WritableFont headerFont = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.BOLD);
        WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
        try {
            headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setBackground(Colour.PALE_BLUE);
            for(int i=0; i<listHeaders.size(); i++){
                // Header i goes to column i of row 4, which leaves row 3 empty as a spacer under
                // the title block.
                sheet.addCell(new Label(i, 4, listHeaders.get(i), headerFormat));
            } // END for
        } catch (WriteException e) {
            Log.e(TAG, "Error: "+e.getMessage());
        }
    } // END writeHeaders

} // END class
