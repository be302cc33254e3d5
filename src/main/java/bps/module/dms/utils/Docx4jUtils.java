/*
 * Fills placeholders in a docx4j WordprocessingML package with plain text, lines of one paragraph
 * or repeated table rows, and builds external hyperlinks. getAllElements walks the JAXB content
 * tree and collects elements of one class. Each fill method then looks for Text elements whose
 * whole value equals the placeholder. Because a placeholder can be spread over several consecutive
 * Text elements, modifyArtifacts or modifyArtifactsNew first joins the pieces into the first Text
 * and blanks the rest, changing the document before any match is tried. Table fills copy a
 * template row once per data map and then remove the template.
 */
package bps.module.dms.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Br;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class Docx4jUtils {
    /**
     * <p/>
     * Creates a runnable hyperlink in docx4j
     * <p/>
     * Example:
     * <pre>
     * <code>
     * mainDocumentPart.addParagraphOfText(
     * create docx4j hyperlink component line
     * createHyperlink(mainDocumentPart, "http://www.site.example" ,"Hyperlink for wordmldocx4j")
     * );
     * </code>
     * </pre>
     * <p/>
     * Result:
     * <pre>
     * <code>
     * &lt;w:p&gt;
     *  &lt;w:hyperlink r:id="rId5" &gt;
     *  &lt;w:r &gt;
     *      &lt;w:rPr &gt;
     *          &lt;w:rStyle w:val="Hyperlink" /&gt;
     *      &lt;/w:rPr&gt;
     *  &lt;w:t&gt;Hyperlink for wordmldocx4j&lt;/w:t&gt;
     *  &lt;/w:r&gt;
     *  &lt;/w:hyperlink&gt;
     * &lt;/w:p&gt;
     * </code>
     * </pre>
     */
    public static P.Hyperlink createHyperlink(MainDocumentPart mdp, String url, String text) {
        // Any exception while building the relationship or parsing the XML is printed and null is
        // returned, so callers must handle a null link.
        try {
            //Add the link as External Relationship
            ObjectFactory factory = new ObjectFactory();
            Relationship rel = factory.createRelationship();
            rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
            rel.setTarget(url);
            rel.setTargetMode("External");

            // The relationship is registered before the XML is built because its id becomes the
            // r:id of the hyperlink; the target is marked as an external URL, not a part of the
            // package.
            mdp.getRelationshipsPart().addRelationship(rel);

            //createStyle the hyperlink
            //Create object for hyperlink
            String hpl = "<w:hyperlink r:id=\"" + rel.getId() + "\" "
                    + "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
                    + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" >"
                    + "<w:r><w:rPr><w:rStyle w:val=\"Hyperlink\" /></w:rPr><w:t></w:t></w:r></w:hyperlink>";
            // The link is parsed with an empty w:t; the next statement goes to the link's first
            // child, the run, then to that run's first child, the JAXBElement holding the Text,
            // and sets the display text there.
            P.Hyperlink link = (P.Hyperlink) XmlUtils.unmarshalString(hpl);

            ((Text) ((JAXBElement) ((ContentAccessor) link.getContent().get(0)).getContent().get(0)).getValue()).setValue(text); //set hyperlink text

            return link;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Given an obj, determine whether it is, or contains (if isDeep),
     * an incident of the type typeToSearch.
     */
    public static List<Object> getAllElements(Object obj, Class<?> typeToSearch,
                                              boolean isDeep) {
        // Results come in document order, depth first, with a parent listed before its
        // descendants.
        List<Object> result = new ArrayList<Object>();

        // A null node yields an empty list rather than an error.
        if (obj == null) {
            return result;
        }

        // Content lists hold many elements wrapped in JAXBElement; unwrapping lets the class check
        // and the child walk see the real element.
        if (obj instanceof JAXBElement) {
            obj = ((JAXBElement) obj).getValue();
        }

        // The class must match exactly, so subclasses of typeToSearch are not collected.
        if (obj.getClass().equals(typeToSearch)) {
            result.add(obj);

            // Without isDeep a match ends that branch, so elements of the same type inside it are
            // not returned; with isDeep a table inside a table cell is returned right after its
            // outer table.
            if (!isDeep)
                return result;
        }

        // Only ContentAccessor nodes are descended into; any other object ends the branch.
        if (obj instanceof ContentAccessor) {
            List<?> children = ((ContentAccessor) obj).getContent();
            for (Object child : children) {
                result.addAll(getAllElements(child, typeToSearch, isDeep));
            }
        }

        return result;

    }

    /**
     * If obj is, or contains, a reference to target,
     * replace target by replacement.
     */
    public static boolean replace(Object obj,
                                  Text text, P.Hyperlink hyperlink) {

        // Unwrapped as in getAllElements, so a wrapped container is still searched.
        if (obj instanceof JAXBElement) {
            obj = ((JAXBElement) obj).getValue();
        }

        if (obj instanceof ContentAccessor) {

            List children = ((ContentAccessor) obj).getContent();
            for (Object child : children) {

                // Only children wrapped in JAXBElement are compared, using equals against the
                // given Text.
                if (child instanceof JAXBElement && ((JAXBElement) child).getValue() != null && ((JAXBElement) child).getValue().equals(text)) {
                    int index = children.indexOf(child);
                    // Removing and inserting at the same index keeps the hyperlink where the text
                    // was in its parent.
                    children.remove(index);
                    children.add(index, hyperlink);
                    // Returning at once stops after the first replacement and keeps the for-each
                    // loop from going on over a list it has just changed, which would throw
                    // ConcurrentModificationException.
                    return true;
                }

                // Depth first: a match anywhere under an earlier child wins over later siblings.
                if (replace(child, text, hyperlink)) {
                    return true;
                }
            }
        }
        // false means no matching Text was found and nothing changed.
        return false;
    }

    public static void doFillInText(WordprocessingMLPackage template, String searchPlaceholder, String value) {
        // A null value becomes an empty string, so the placeholder is cleared.
        if (value == null) value = "";
        // split drops trailing empty strings: "a\rb" gives two parts and goes to doFillInPara,
        // while "a\r" gives one part and the whole "a\r" is set as plain text.
        String[] arrParts = value.split("\r");
        if (arrParts.length > 1) {
            doFillInPara(template, searchPlaceholder, arrParts);
        } else {
            // Only a Text whose entire value equals the placeholder is replaced; a placeholder
            // inside a longer text stays as it is.
            List<Object> listTexts = Docx4jUtils.getAllElements(template.getMainDocumentPart(), Text.class, false);
            // Joining has to run before the comparison below, or a placeholder split over runs
            // would never equal a single Text.
            modifyArtifacts(listTexts, searchPlaceholder);
            for (Object text : listTexts) {
                Text textElem = (Text) text;
                String val = textElem.getValue();
                if (val.equals(searchPlaceholder)) {
                    textElem.setValue(value);
                }
            }
        }
    }

    /**
     * There is no null guard here, so value must not be null; splitting follows the same rules as
     * doFillInText, with the modifyArtifactsNew join.
     */
    public static void doFillInTextNew(WordprocessingMLPackage template, String searchPlaceholder, String value) {
        String[] arrParts = value.split("\r");
        if (arrParts.length > 1) {
            doFillInParaNew(template, searchPlaceholder, arrParts);
        } else {
            List<Object> listTexts = Docx4jUtils.getAllElements(template.getMainDocumentPart(), Text.class, false);
            modifyArtifactsNew(listTexts, searchPlaceholder);
            for (Object text : listTexts) {
                Text textElem = (Text) text;
                String val = textElem.getValue();
                if (val.equals(searchPlaceholder)) {
                    textElem.setValue(value);
                }
            }
        }
    }

    /**
     * Every paragraph of the main part is checked; in a paragraph holding the placeholder all
     * content is replaced by one new run, so its other text and the original run formatting are
     * dropped.
     */
    public static void doFillInPara(WordprocessingMLPackage template, String searchPlaceholder, String[] arrParts) {
        List<Object> listPara = Docx4jUtils.getAllElements(template.getMainDocumentPart(), P.class, false);
        org.docx4j.wml.ObjectFactory factory = Context.getWmlObjectFactory();
        for (Object para : listPara) {
            P paraElem = (P) para;
            List<Object> listTexts = Docx4jUtils.getAllElements(paraElem, Text.class, false);
            modifyArtifacts(listTexts, searchPlaceholder);
            for (Object text : listTexts) {
                Text textElem = (Text) text;
                String val = textElem.getValue();
                if (!val.equals(searchPlaceholder)) continue;
                // If two Texts of the same paragraph match, the content is cleared again for the
                // second, so only one new run remains.
                paraElem.getContent().clear();
                R rspc = factory.createR();
                // Each part is followed by a break, the last one too: parts "a" and "b" give a,
                // break, b, break.
                for (String part : arrParts) {
                    Text textPart = factory.createText();
                    textPart.setValue(part);
                    rspc.getContent().add(textPart);
                    Br br = factory.createBr();
                    rspc.getContent().add(br);
                }
                paraElem.getContent().add(rspc);
            }
        }
    }

    /**
     * Same as doFillInPara, but placeholder pieces are joined with modifyArtifactsNew.
     */
    public static void doFillInParaNew(WordprocessingMLPackage template, String searchPlaceholder, String[] arrParts) {
        List<Object> listPara = Docx4jUtils.getAllElements(template.getMainDocumentPart(), P.class, false);
        org.docx4j.wml.ObjectFactory factory = Context.getWmlObjectFactory();
        for (Object para : listPara) {
            P paraElem = (P) para;
            List<Object> listTexts = Docx4jUtils.getAllElements(paraElem, Text.class, false);
            modifyArtifactsNew(listTexts, searchPlaceholder);
            for (Object text : listTexts) {
                Text textElem = (Text) text;
                String val = textElem.getValue();
                if (!val.equals(searchPlaceholder)) continue;
                paraElem.getContent().clear();
                R rspc = factory.createR();
                for (String part : arrParts) {
                    Text textPart = factory.createText();
                    textPart.setValue(part);
                    rspc.getContent().add(textPart);
                    Br br = factory.createBr();
                    rspc.getContent().add(br);
                }
                paraElem.getContent().add(rspc);
            }
        }
    }

    public static void doFillInTable(WordprocessingMLPackage template, String searchPlaceholder, List<Map<String, String>> data)
            throws Docx4JException, JAXBException {
        // опорная таблица
        List<Object> tables = Docx4jUtils.getAllElements(template.getMainDocumentPart(), Tbl.class, true);
        // Reversed so later and nested tables are tried first; an outer table also contains the
        // texts of its nested tables and would otherwise match instead.
        Collections.reverse(tables);
        //якорь для вставки
        Tbl targetTable;
        targetTable = findTemplateTable(tables, searchPlaceholder);
        // With no matching table the document is left as it is, apart from pieces already joined
        // during the search.
        if (targetTable == null) return;

        List<Object> rows = getAllElements(targetTable, Tr.class, false);
        // The template must be the table's only row; any other count leaves the table unchanged.
        if (rows.size() != 1) return;

        Tr templateRow = (Tr) rows.get(0);
        for (Map<String, String> replacements : data) {
            // Each map appends one filled copy of the template at the end of the table.
            addRowToTable(template.getMainDocumentPart(), targetTable, templateRow, replacements);
        }
        // With an empty data list the table is left without rows.
        targetTable.getContent().remove(templateRow);
    }

    /**
     * The template is the second row, so a header row above it is kept.
     */
    public static void doFillInTable1(WordprocessingMLPackage template, String searchPlaceholder, List<Map<String, String>> data)
            throws Docx4JException, JAXBException {
        // опорная таблица
        List<Object> tables = Docx4jUtils.getAllElements(template.getMainDocumentPart(), Tbl.class, true);
        Collections.reverse(tables);
        //якорь для вставки
        Tbl targetTable;
        targetTable = findTemplateTable(tables, searchPlaceholder);
        if (targetTable == null) return;

        List<Object> rows = getAllElements(targetTable, Tr.class, false);
        if (rows.size() < 2) return;

        Tr templateRow = (Tr) rows.get(1);
        // posRow counts entries of the table's content list and grows before each insert, so
        // copies go to indexes 2, 3, 4 right after the template at index 1, in data order. With
        // three maps and the template then removed, the header is followed by the three new rows,
        // then by any rows that came after the template. This relies on the template sitting at
        // content index 1.
        int posRow = 1;
        Tr workingRow = null;
        for (Map<String, String> replacements : data) {
            posRow++;
            workingRow = getAddRow(templateRow, replacements);
            targetTable.getContent().add(posRow, workingRow);
        }
        targetTable.getContent().remove(templateRow);
    }

    /**
     * Same layout as doFillInTable1, but the table search and the row copies join pieces with
     * modifyArtifactsNew.
     */
    public static void doFillInTableType2(WordprocessingMLPackage template, String searchPlaceholder, List<Map<String, String>> data)
            throws Docx4JException, JAXBException {
        // опорная таблица
        List<Object> tables = Docx4jUtils.getAllElements(template.getMainDocumentPart(), Tbl.class, true);
        Collections.reverse(tables);
        //якорь для вставки
        Tbl targetTable;
        targetTable = findTemplateTableNew(tables, searchPlaceholder);
        if (targetTable == null) return;

        List<Object> rows = getAllElements(targetTable, Tr.class, false);
        if (rows.size() < 2) return;

        Tr templateRow = (Tr) rows.get(1);
        int posRow = 1;
        Tr workingRow = null;
        for (Map<String, String> replacements : data) {
            posRow++;
            workingRow = getAddRowNew(templateRow, replacements);
            targetTable.getContent().add(posRow, workingRow);
        }
        targetTable.getContent().remove(templateRow);
    }


    /**
     * Returns the first table in list order with a Text equal to the placeholder. Joining runs on
     * every table tried, so tables checked before the match are changed too.
     */
    @Deprecated
    private static Tbl findTemplateTable(List<Object> tables, String searchPlaceholder) throws Docx4JException, JAXBException {
        for (Iterator<Object> iterator = tables.iterator(); iterator.hasNext(); ) {
            Object objTbl = iterator.next();
            List<Object> textElems = getAllElements(objTbl, Text.class, false);
            modifyArtifacts(textElems, searchPlaceholder);
            for (Object text : textElems) {
                Text textElem = (Text) text;
                if (textElem.getValue() != null && textElem.getValue().equals(searchPlaceholder))
                    return (Tbl) objTbl;
            }
        }
        return null;
    }

    /**
     * Same search as findTemplateTable, with the modifyArtifactsNew join.
     */
    private static Tbl findTemplateTableNew(List<Object> tables, String searchPlaceholder) throws Docx4JException, JAXBException {
        for (Iterator<Object> iterator = tables.iterator(); iterator.hasNext(); ) {
            Object objTbl = iterator.next();
            List<Object> textElems = getAllElements(objTbl, Text.class, false);
            modifyArtifactsNew(textElems, searchPlaceholder);
            for (Object text : textElems) {
                Text textElem = (Text) text;
                if (textElem.getValue() != null && textElem.getValue().equals(searchPlaceholder))
                    return (Tbl) objTbl;
            }
        }
        return null;
    }

    private static void addRowToTable(MainDocumentPart mdp, Tbl reviewTable, Tr templateRow, Map<String, String> replacements) {
        // A deep copy for each map leaves the template's placeholders in place for the next one.
        Tr workingRow = XmlUtils.deepCopy(templateRow);
        List<Object> textElems = getAllElements(workingRow, Text.class, false);
        for (String key : replacements.keySet()) {
            // Every key is joined first, since any text of the row may hold any key.
            modifyArtifacts(textElems, key);
        }
        for (Object object : textElems) {
            Text text = (Text) object;
            // The text is trimmed before the lookup, so a placeholder with surrounding spaces
            // still matches; a text not in the map, or mapped to null, keeps its value.
            String replacementValue = replacements.get(text.getValue().trim());
            if (replacementValue != null) text.setValue(replacementValue);
        }
        reviewTable.getContent().add(workingRow);
    }

    /**
     * Works like addRowToTable, except that the text is looked up untrimmed and the row is
     * returned for the caller to place.
     */
    @Deprecated
    private static Tr getAddRow(Tr templateRow, Map<String, String> replacements) {
        Tr workingRow = XmlUtils.deepCopy(templateRow);
        List<Object> textElems = getAllElements(workingRow, Text.class, false);
        for (String key : replacements.keySet()) {
            modifyArtifacts(textElems, key);
        }
        for (Object object : textElems) {
            Text text = (Text) object;
            String replacementValue = replacements.get(text.getValue());
            if (replacementValue != null) text.setValue(replacementValue);
        }
        return workingRow;
    }

    /**
     * Same as getAddRow, with the modifyArtifactsNew join.
     */
    private static Tr getAddRowNew(Tr templateRow, Map<String, String> replacements) {
        Tr workingRow = XmlUtils.deepCopy(templateRow);
        List<Object> textElems = getAllElements(workingRow, Text.class, false);
        for (String key : replacements.keySet()) {
            modifyArtifactsNew(textElems, key);
        }
        for (Object object : textElems) {
            Text text = (Text) object;
            String replacementValue = replacements.get(text.getValue());
            if (replacementValue != null) text.setValue(replacementValue);
        }
        return workingRow;
    }


    // Joins a placeholder split over several consecutive text elements into the first one
    @Deprecated
    private static void modifyArtifacts(List<Object> listTexts, String searchPlaceholder) {
        // A null placeholder or one of at most two characters is ignored and nothing is joined.
        if (searchPlaceholder == null || searchPlaceholder.length() <= 2) return;
        int lenPlaceholder = searchPlaceholder.length();
        String findPlaceholder = "";
        String p2;
        // A join starts only at a Text whose first two characters equal the placeholder's, so a
        // first piece shorter than two characters never starts one.
        String p1 = searchPlaceholder.substring(0, 2);
        int i = 0;
        while (i < listTexts.size()) {
            Text textElem1 = (Text) listTexts.get(i);
            String value = textElem1.getValue();
            if (value != null && value.length() >= 2 && !value.equals(searchPlaceholder)) {
                p2 = value.substring(0, 2);
                if (p1.equals(p2)) {
                    findPlaceholder = value;
                    int j = 0;
                    boolean isEnough = false;
                    boolean isFind = false;
                    // Following Texts are appended one at a time. For "${name}" split as "${na",
                    // "me", "}": after "me" the join is "${name" (6 of 7 characters); after "}" it
                    // equals the placeholder, with j = 2.
                    while (!isEnough && !isFind) {
                        j++;
                        if (i + j >= listTexts.size()) {
                            isEnough = true;
                        } else {
                            Text textElem2 = (Text) listTexts.get(i + j);
                            findPlaceholder += textElem2.getValue();
                            // A join that reaches the placeholder's length without equalling it
                            // keeps going and stops only once it is longer or the list ends.
                            if (findPlaceholder.length() > lenPlaceholder) {
                                findPlaceholder = "";
                                isEnough = true;
                            } else {
                                if (findPlaceholder.length() >= lenPlaceholder && findPlaceholder.equals(searchPlaceholder)) {
                                    findPlaceholder = "";
                                    isFind = true;
                                }
                            }
                        }
                    }
                    if (isFind) {
                        // The first piece, with its run formatting, takes the whole placeholder
                        // and the j pieces after it are emptied; emptied Texts are skipped later
                        // because they are shorter than two characters.
                        textElem1.setValue(searchPlaceholder);
                        for (int jj = 1; jj <= j; jj++) {
                            Text textElem2 = (Text) listTexts.get(i + jj);
                            textElem2.setValue("");
                        }
                    }
                }
            }
            i++;
        }
    }

    private static void modifyArtifactsNew(List<Object> listTexts, String searchPlaceholder) {
        if (searchPlaceholder == null || searchPlaceholder.length() <= 2) return;
        int lenPlaceholder = searchPlaceholder.length();
        String findPlaceholder;
        String p2;
        // Only the first character must match, so a piece "$" followed by "{name}" is joined as
        // well.
        String p1 = searchPlaceholder.substring(0, 1);
        int i = 0;
        while (i < listTexts.size()) {
            Text textElem1 = (Text) listTexts.get(i);
            String value = textElem1.getValue();
            if (value != null && value.length() != 0 && !value.equals(searchPlaceholder)) {
                p2 = value.substring(0, 1);
                if (p1.equals(p2)) {
                    int j = 0;
                    findPlaceholder = value;
                    boolean isEnough = false;
                    boolean isFind = false;
                    while (!isEnough && !isFind) {
                        j++;
                        if (i + j >= listTexts.size()) {
                            isEnough = true;
                        } else {
                            Text textElem2 = (Text) listTexts.get(i + j);
                            findPlaceholder += textElem2.getValue();
                            // проверим окончание
                            if (findPlaceholder.length() == lenPlaceholder) {
                                String lastChar = findPlaceholder.substring(findPlaceholder.length() - 1, findPlaceholder.length());
                                if (findPlaceholder.equals(searchPlaceholder) && "}".equals(lastChar)) {
                                    findPlaceholder = "";
                                    isFind = true;
                                } else {
                                    findPlaceholder = "";
                                    isEnough = true;
                                }
                            } else {
                                // A longer join stops the search from this Text; a shorter one
                                // keeps appending.
                                if (findPlaceholder.length() > lenPlaceholder) {
                                    findPlaceholder = "";
                                    isEnough = true;
                                } else {
                                    if (findPlaceholder.length() < lenPlaceholder) {
                                    }
                                }
                            }
                        }
                    }
                    if (isFind) {
                        // As in modifyArtifacts, the first piece takes the placeholder and the
                        // next j are emptied; emptied Texts are skipped later since their length
                        // is zero.
                        textElem1.setValue(searchPlaceholder);
                        for (int jj = 1; jj <= j; jj++) {
                            Text textElem2 = (Text) listTexts.get(i + jj);
                            textElem2.setValue("");
                        }
                    }
                }
            }
            i++;
        }
    }

}
