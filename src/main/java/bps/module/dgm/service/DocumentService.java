/*
 * Turns a title-and-table document into PDF bytes with OpenPDF or into XLSX bytes with Apache POI,
 * building both in memory. Both renderers read the table only through headerCells and bodyRows,
 * which map a missing table or header to empty lists. Both skip the table entirely when the header
 * has no cells. Cell text goes through text, which turns null cells and null values into empty
 * strings. IO and runtime failures are logged and rethrown as one BPException with a shared code
 * and key.
 */
package bps.module.dgm.service;

import bps.core.util.BPException;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.table.DocumentTable;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;
import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Renders a {@link Document} (title and table) as PDF or XLSX. Named explicitly, because the dms
 * module has its own bean of the default name "documentService".
 */
@Service("dgmDocumentService")
public class DocumentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentService.class);

    /**
     * This code and ERROR_KEY are shared by PDF and XLSX failures.
     */
    private static final String ERROR_CODE = "report";

    private static final String ERROR_KEY = "dms.error.report.generate";

    /**
     * A Unicode TrueType font is embedded when one of these exists, so non-Latin text prints;
     * otherwise the built-in Helvetica (Latin-1 only) is used.
     */
    private static final String[] UNICODE_FONTS = {
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/TTF/DejaVuSans.ttf"
    };

    /**
     * Sheet name used when the title is null or blank.
     */
    private static final String DEFAULT_SHEET_NAME = "Report";

    /**
     * @param doc       document to render
     * @param landscape true for an A4 landscape page, false for A4 portrait
     * @return the PDF: the title as a paragraph, then the table with its header row repeated on
     *         every page
     */
    public byte[] getPdf(Document doc, boolean landscape) throws BPException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // rotate() swaps the A4 width and height for the landscape page.
        com.lowagie.text.Document pdf = new com.lowagie.text.Document(landscape ? PageSize.A4.rotate() : PageSize.A4);
        try {
            // The writer must be attached before open, or nothing is written to out.
            PdfWriter.getInstance(pdf, out);
            pdf.open();

            // The font is resolved again for each PDF, so the candidate paths are checked on every
            // call.
            BaseFont baseFont = baseFont();
            Font titleFont = new Font(baseFont, 14, Font.BOLD);
            Font headerFont = new Font(baseFont, 10, Font.BOLD);
            Font cellFont = new Font(baseFont, 10, Font.NORMAL);

            // A null or blank title becomes a single space, so a title paragraph is always added.
            String title = doc.getTitle() == null || doc.getTitle().trim().isEmpty() ? " " : doc.getTitle();
            Paragraph titleParagraph = new Paragraph(title, titleFont);
            titleParagraph.setAlignment(Element.ALIGN_CENTER);
            titleParagraph.setSpacingAfter(12f);
            pdf.add(titleParagraph);

            List<DocumentTableHeaderCell> header = headerCells(doc);
            // The column count comes from the header, so without header cells no table is added,
            // even when body rows exist.
            if (!header.isEmpty()) {
                int columns = header.size();
                PdfPTable table = new PdfPTable(columns);
                table.setWidthPercentage(100f);
                // The first row is marked as the header, which lets OpenPDF repeat it on each
                // page.
                table.setHeaderRows(1);

                for (DocumentTableHeaderCell cell : header) {
                    table.addCell(new PdfPCell(new Phrase(text(cell), headerFont)));
                }

                for (DocumentTableBodyRow row : bodyRows(doc)) {
                    List<DocumentTableCell> cells = row.getCells();
                    // Every row gets exactly one cell per header column: missing cells are blank,
                    // surplus cells are dropped.
                    for (int i = 0; i < columns; i++) {
                        // Example: with 3 columns, a row of 5 cells keeps cells 0 to 2, and a row
                        // of 1 cell gets two blank cells.
                        String value = i < cells.size() ? text(cells.get(i)) : "";
                        PdfPCell pdfCell = new PdfPCell(new Phrase(value, cellFont));
                        pdfCell.setPadding(3f);
                        table.addCell(pdfCell);
                    }
                }
                pdf.add(table);
            }
            // Closing writes the finished PDF into out, so it must come before toByteArray; it
            // also leaves isOpen false, so the finally block does nothing more.
            pdf.close();
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            // OpenPDF reports its failures as unchecked DocumentException/ExceptionConverter.
            LOGGER.error("Error while generating PDF document " + doc.getTitle(), e);
            throw new BPException(ERROR_CODE, ERROR_KEY);
        } finally {
            // The document is still open here only after a failure. A second error while closing
            // is logged at debug level, so it does not replace the exception already thrown.
            if (pdf.isOpen()) {
                try {
                    pdf.close();
                } catch (RuntimeException e) {
                    LOGGER.debug("Error while closing PDF document", e);
                }
            }
        }
    }

    /**
     * @param doc document to render
     * @return the XLSX workbook: one sheet named after the title, the header row first, then one
     *         row per body row
     */
    public byte[] getXlsx(Document doc) throws BPException {
        // Both resources are closed when the block exits, after toByteArray has copied the bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String title = doc.getTitle() == null || doc.getTitle().trim().isEmpty() ? DEFAULT_SHEET_NAME : doc.getTitle();
            // createSafeSheetName replaces characters that are not allowed in sheet names and
            // shortens the name to Excel's 31-character limit.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(title));

            XSSFFont boldFont = workbook.createFont();
            boldFont.setBold(true);
            // A single style is created once and reused for every header cell, rather than one per
            // cell.
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(boldFont);

            List<DocumentTableHeaderCell> header = headerCells(doc);
            // Next free row: the header takes row 0 and body rows follow.
            int rowIndex = 0;

            if (!header.isEmpty()) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < header.size(); i++) {
                    Cell cell = row.createCell(i);
                    cell.setCellValue(text(header.get(i)));
                    cell.setCellStyle(headerStyle);
                }

                // Unlike in the PDF, each body row keeps all its cells: a longer row extends past
                // the header's columns, and a shorter one leaves its trailing cells uncreated.
                for (DocumentTableBodyRow bodyRow : bodyRows(doc)) {
                    Row row1 = sheet.createRow(rowIndex++);
                    List<DocumentTableCell> cells = bodyRow.getCells();
                    for (int i = 0; i < cells.size(); i++) {
                        row1.createCell(i).setCellValue(text(cells.get(i)));
                    }
                }
            }

            workbook.write(out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error while generating XLSX document " + doc.getTitle(), e);
            throw new BPException(ERROR_CODE, ERROR_KEY);
        }
    }

    private static List<DocumentTableHeaderCell> headerCells(Document doc) {
        DocumentTable table = doc.getTable();
        if (table == null || table.getHeader() == null) {
            return Collections.emptyList();
        }
        return table.getHeader().getCells();
    }

    private static List<DocumentTableBodyRow> bodyRows(Document doc) {
        DocumentTable table = doc.getTable();
        // getBody runs the body supplier again, once per call here.
        return table == null ? Collections.emptyList() : table.getBody();
    }

    private static String text(DocumentTableCell cell) {
        return cell == null || cell.getValue() == null ? "" : cell.getValue();
    }

    /**
     * Tries each font path in order; a path that exists but fails to load is logged, and the next
     * path is tried.
     */
    private static BaseFont baseFont() throws IOException {
        for (String path : UNICODE_FONTS) {
            if (new File(path).isFile()) {
                try {
                    // IDENTITY_H with embedding writes the glyphs into the PDF, so readers do not
                    // need the font installed.
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (DocumentException | IOException e) {
                    LOGGER.warn("Cannot load font " + path, e);
                }
            }
        }
        // Any failure here reaches getPdf's catch and becomes the report BPException.
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }
}
