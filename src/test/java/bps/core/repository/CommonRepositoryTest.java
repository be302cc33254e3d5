/*
 * Exercises CommonRepository's Filter queries against the shared in-memory database: path
 * resolution through aliases and joins, dropping empty conditions with ifNotEmpty, member-of and
 * subquery conditions with placeholders, paging and sorting through Table, and soft versus hard
 * delete. Each test builds its own folders, documents, tags and categories whose names carry the
 * random suffix in unique, so counts see only rows made by that test. The private helpers build
 * entity graphs in memory and store them with repository.save, and ids() sorts ids so result order
 * never affects a comparison.
 */
package bps.core.repository;

import bps.WebTestBase;
import bps.core.model.DBEntity;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.DocumentFilter;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.contains;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Condition.in;
import static bps.core.repository.common.Condition.inSubquery;
import static bps.core.repository.common.Condition.notContains;
import static bps.core.repository.common.Condition.placeholder;
import static bps.core.repository.common.Join.joinInner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommonRepositoryTest extends WebTestBase {

    /**
     * JUnit makes a fresh instance for each test method, so every test gets its own
     * eight-character suffix.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void pathsResolveAgainstTheRootAliasAndJoinAliases() {
        Folder folder = folder("paths-" + unique);
        // Two documents go into one folder, so the id filter below must narrow the result to one
        // while the folder join counts both.
        Document document = document(folder);
        document(folder);

        // Without alias() the root is written as "document", which resolves for the Document
        // entity; alias("d") on the next line renames it.
        List<Document> byRootAlias = repository.all(Document.class, new Filter().where(equal("document.id", document.getId())));
        assertEquals(ids(document), ids(byRootAlias));
        assertEquals(ids(document), ids(repository.all(Document.class, new Filter().alias("d").where(equal("d.id", document.getId())))));
        // Joins folder as f and filters on its name; the count is 2 because only this test's two
        // documents live in a folder with this suffix.
        assertEquals(2, repository.count(Document.class, new Filter().join(joinInner("folder", "f")).where(equal("f.name", folder.getName()))));

        Category category = new Category();
        category.getTitles().put("EN", "Contract " + unique);
        category.getTitles().put("DE", "Vertrag " + unique);
        repository.save(category);
        // titles is a map keyed by language: key(title) addresses the map key and bare title
        // addresses the value, so this finds the category whose German title contains the suffix.
        Filter german = new Filter().join(joinInner("titles", "title"))
                .where(equal("key(title)", "DE"), anywhere("title", unique));
        assertEquals(ids(category), ids(repository.all(Category.class, german)));
        // The English text exists only under EN, so pairing it with key DE matches nothing; this
        // shows both conditions apply to the same map entry.
        Filter englishTitleInGerman = new Filter().join(joinInner("titles", "title"))
                .where(equal("key(title)", "DE"), equal("title", "Contract " + unique));
        assertEquals(0, repository.count(Category.class, englishTitleInGerman));
    }

    @Test
    public void emptyValuesDropOutAndAnywhereIgnoresCase() {
        folder("Drop-" + unique + "-Alpha");
        folder("drop-" + unique.toUpperCase() + "-BETA");
        // Every condition after the first is empty: a null equal, an empty anywhere, an empty
        // in-list, a subquery whose only placeholder is null, an or made of such conditions, and
        // an or with no members. The expected count of 2 shows none of them restricts the result.
        // Only the case-insensitive name match remains.
        Filter filter = new Filter().where(
                anywhere("name", "DROP-" + unique.toLowerCase()),
                equal("owner", null).ifNotEmpty(),
                anywhere("name", "").ifNotEmpty(),
                in("id", Collections.emptyList()).ifNotEmpty(),
                inSubquery("id", "select f.id from " + Folder.class.getName() + " f where f.name = :none",
                        placeholder("none", null)).ifNotEmpty(),
                Filter.or(equal("name", null).ifNotEmpty(), anywhere("name", "").ifNotEmpty()),
                Filter.or());
        assertEquals(2, repository.count(Folder.class, filter));
        // The stored name ends in "-Alpha" while the search text ends in "-alpha", so this match
        // ignores case; the other folder ends in "-BETA" and drops out.
        assertEquals(1, repository.count(Folder.class, new Filter().where(anywhere("name", unique + "-alpha"))));
        // Without ifNotEmpty an empty list matches nothing.
        assertEquals(0, repository.count(Folder.class, new Filter().where(anywhere("name", unique), in("id", Collections.emptyList()))));
    }

    @Test
    public void memberOfAndSubqueriesWithListPlaceholders() {
        Tag first = tag();
        Tag second = tag();
        // The tags are new: saving the document cascades to them.
        Document document = new Document();
        document.setAuthor(user("admin"));
        document.setFolder(folder("tags-" + unique));
        // both carries two tags and one carries only the first. Version numbers come from the list
        // size before each add (0, then 1), so they differ.
        DocumentVersion both = version(document, first, second);
        DocumentVersion one = version(document, first);
        repository.save(document);

        // The stub has only its id set, yet contains and notContains match it, so membership is
        // decided by id.
        Tag stub = new Tag();
        stub.setId(second.getId());
        Filter ofDocument = new Filter().where(equal("document", document));
        assertEquals(ids(both), ids(repository.all(DocumentVersion.class, new Filter().where(equal("document", document), contains("tags", stub)))));
        assertEquals(ids(one), ids(repository.all(DocumentVersion.class, new Filter().where(equal("document", document), notContains("tags", stub)))));
        assertEquals(2, repository.count(DocumentVersion.class, ofDocument));

        // Keeps versions whose joined tags from the list number as many as the list. With two ids,
        // both matches twice and passes, while one matches once and drops out.
        String withAllTags = "select dv.id from " + DocumentVersion.class.getName()
                + " dv join dv.tags t where t.id in (:tagIds) group by dv.id having count(dv.id) = :tagCount";
        assertEquals(ids(both), ids(repository.all(DocumentVersion.class, new Filter().where(equal("document", document),
                inSubquery("id", withAllTags, placeholder("tagIds", Arrays.asList(first.getId(), second.getId())), placeholder("tagCount", 2L))))));
        // With an empty id list the subquery is dropped under ifNotEmpty, so both versions of the
        // document count.
        assertEquals(2, repository.count(DocumentVersion.class, new Filter().where(equal("document", document),
                inSubquery("id", withAllTags, placeholder("tagIds", Collections.emptyList()), placeholder("tagCount", 0L)).ifNotEmpty())));
    }

    @Test
    public void tablePagesAndOrders() {
        // Names are created out of order so that the sort, not insertion order, decides the pages.
        for (String letter : Arrays.asList("c", "a", "e", "b", "d")) {
            folder("page-" + unique + "-" + letter);
        }
        Filter filter = new Filter().where(anywhere("name", "page-" + unique));
        Table<Folder> table = new Table<>();
        table.setPageSize(2);
        table.setPage(2);
        table.setOrder("name");
        table.setAsc(false);
        // Descending, the names are e, d, c, b, a. With pages of two, page 2 holds c and b, and
        // pages is 5 / 2 rounded up, which is 3.
        repository.list(Folder.class, table, filter);
        assertEquals(5, table.getTotal());
        assertEquals(3, table.getPages());
        assertEquals(Arrays.asList("c", "b"), letters(table.getItems()));

        // Page 9 lies past the last page, so list clamps it to 3; in ascending order a, b, c, d,
        // e, page 3 holds only e.
        table.setPage(9);
        table.setAsc(true);
        repository.list(Folder.class, table, filter);
        assertEquals(3, table.getPage());
        assertEquals(Collections.singletonList("e"), letters(table.getItems()));
    }

    @Test
    public void permanentEntitiesAreMarkedDeletedOthersRemoved() {
        User admin = user("admin");
        Folder soft = folder("soft-" + unique);
        // Given a user, a Folder is kept and flagged deleted, so get still returns it.
        repository.delete(Folder.class, soft.getId(), admin);
        assertTrue(repository.get(Folder.class, soft.getId()).isDeleted());

        Folder hard = folder("hard-" + unique);
        // Without a user, the same entity type is removed outright.
        repository.delete(Folder.class, hard.getId());
        assertNull(repository.get(Folder.class, hard.getId()));

        DocumentFilter saved = new DocumentFilter();
        saved.setTitle("filter-" + unique);
        saved.setOwner(admin);
        repository.save(saved);
        // A DocumentFilter is removed even though a user is given, so soft deletion depends on the
        // entity type as well as on the argument.
        repository.delete(DocumentFilter.class, saved.getId(), admin);
        assertNull(repository.get(DocumentFilter.class, saved.getId()));
    }

    private Folder folder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        folder.setOwner(user("admin"));
        return repository.save(folder);
    }

    /** A document always has a version: its computed last version id needs one. */
    private Document document(Folder folder) {
        Document document = new Document();
        document.setAuthor(user("admin"));
        document.setFolder(folder);
        version(document);
        return repository.save(document);
    }

    /**
     * Links both ways, so saving the document alone stores the version along with its tags.
     */
    private DocumentVersion version(Document document, Tag... tags) {
        DocumentVersion version = new DocumentVersion();
        version.setDocument(document);
        version.setAuthor(document.getAuthor());
        version.setName("doc-" + unique);
        version.setNumber("N-" + unique + "-" + document.getDocumentVersions().size());
        version.getTags().addAll(Arrays.asList(tags));
        document.getDocumentVersions().add(version);
        return version;
    }

    private Tag tag() {
        Tag tag = new Tag();
        tag.getTitles().put("EN", "tag-" + unique);
        return tag;
    }

    private static List<Long> ids(DBEntity entity) {
        return Collections.singletonList(entity.getId());
    }

    /**
     * Sorted so that the order the query returns does not matter.
     */
    private static List<Long> ids(List<? extends DBEntity> entities) {
        return entities.stream().map(DBEntity::getId).sorted().collect(Collectors.toList());
    }

    private static List<String> letters(List<Folder> folders) {
        // Each name ends in its single page letter.
        return folders.stream().map(f -> f.getName().substring(f.getName().length() - 1)).collect(Collectors.toList());
    }
}
