/*
 * Tests Docx4jUtils placeholder filling, table row repetition and hyperlink creation on Word
 * packages built in memory. Each package is saved and reloaded before filling and again before
 * reading, so the utilities work on the same structure as a stored file. Placeholders are
 * deliberately split over several runs to show that matching crosses run boundaries. Results are
 * read back as the concatenated text of each paragraph or cell.
 */
package bps.module.dms.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Br;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Builds a .docx in memory, stores and reloads it, fills it, and reads the stored result back. */
public class Docx4jUtilsTest {

    private final ObjectFactory wml = Context.getWmlObjectFactory();

    @Test
    public void fillsTextSplitOverRunsAndMultiLineParagraphs() throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        List<Object> body = docx.getMainDocumentPart().getContent();
        // The placeholder is split over three runs, and it must still be found and replaced as a
        // whole.
        body.add(paragraph("Dear ", "${na", "me", "}", ","));
        body.add(paragraph("Text: ", "${body}"));
        body.add(paragraph("${name}"));
        docx = reload(docx);

        Docx4jUtils.doFillInText(docx, "${name}", "Alice");
        // The carriage return splits the value into two lines.
        Docx4jUtils.doFillInText(docx, "${body}", "line one\rline two");
        docx = reload(docx);

        List<Object> paragraphs = Docx4jUtils.getAllElements(docx.getMainDocumentPart(), P.class, false);
        assertEquals("Dear Alice,", text(paragraphs.get(0)));
        assertEquals("Alice", text(paragraphs.get(2)));
        // The placeholder's paragraph becomes the lines, each followed by a break.
        assertEquals("line oneline two", text(paragraphs.get(1)));
        assertEquals(2, Docx4jUtils.getAllElements(paragraphs.get(1), Br.class, false).size());
    }

    @Test
    public void repeatsTheTableRowOncePerDataMap() throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        Tbl table = wml.createTbl();
        Tr row = wml.createTr();
        row.getContent().add(cell("${it", "em}"));
        row.getContent().add(cell("${qty}"));
        table.getContent().add(row);
        docx.getMainDocumentPart().getContent().add(paragraph("Items"));
        docx.getMainDocumentPart().getContent().add(table);
        docx = reload(docx);

        // The row holding the placeholder is the template. One copy is made per data map, with
        // that map's values filled into all its cells.
        Docx4jUtils.doFillInTable(docx, "${item}", Arrays.asList(data("Paper", "3"), data("Ink", "1")));
        docx = reload(docx);

        Object filled = Docx4jUtils.getAllElements(docx.getMainDocumentPart(), Tbl.class, false).get(0);
        List<String> rows = Docx4jUtils.getAllElements(filled, Tr.class, false).stream()
                .map(r -> Docx4jUtils.getAllElements(r, Tc.class, false).stream().map(this::text).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
        // Only two rows remain, so the template row itself is not kept.
        assertEquals(Arrays.asList("Paper|3", "Ink|1"), rows);
        // Content before the table must be left untouched.
        assertEquals("Items", text(Docx4jUtils.getAllElements(docx.getMainDocumentPart(), P.class, false).get(0)));
    }

    @Test
    public void hyperlinkShowsItsTextAndPointsAtItsUrl() throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        P.Hyperlink link = Docx4jUtils.createHyperlink(docx.getMainDocumentPart(), "https://example.org/a", "Example");
        assertEquals("Example", text(link));
        // The hyperlink holds only a relationship id. The target is resolved through the main
        // part's relationships.
        assertEquals("https://example.org/a",
                docx.getMainDocumentPart().getRelationshipsPart().getRelationshipByID(link.getId()).getTarget());
    }

    private static Map<String, String> data(String item, String qty) {
        Map<String, String> map = new HashMap<>();
        map.put("${item}", item);
        map.put("${qty}", qty);
        return map;
    }

    /** A paragraph with one run per piece of text. */
    private P paragraph(String... pieces) {
        P p = wml.createP();
        for (String piece : pieces) {
            Text text = wml.createText();
            text.setValue(piece);
            // Preserving spaces keeps pieces such as "Dear " intact through the save and reload.
            text.setSpace("preserve");
            R run = wml.createR();
            run.getContent().add(wml.createRT(text));
            p.getContent().add(run);
        }
        return p;
    }

    private Object cell(String... pieces) {
        Tc tc = wml.createTc();
        tc.getContent().add(paragraph(pieces));
        // A table row holds its cells wrapped in JAXB elements, hence createTrTc.
        return wml.createTrTc(tc);
    }

    private String text(Object element) {
        // Joins every Text value under the element in document order. Breaks and other non-text
        // elements add nothing.
        return Docx4jUtils.getAllElements(element, Text.class, false).stream().map(t -> ((Text) t).getValue())
                .collect(Collectors.joining());
    }

    private static WordprocessingMLPackage reload(WordprocessingMLPackage docx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        docx.save(out);
        // Saving and loading yields a fresh package, just as a template read from storage would
        // be.
        return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
    }
}
