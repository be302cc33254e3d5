/*
 * Manages tags as master data and serves a tag autocomplete that can also offer to create a new
 * tag. like searches non-deleted tags by their title in the context language. Unless one title
 * equals the term exactly, it appends a "new:" entry built from the term. isUsed joins versions to
 * their tags, so the inherited delete refuses a tag that is still on a non-deleted document.
 */
package bps.module.dms.service.master;

import static bps.core.repository.common.Condition.anywhere;
import static bps.core.repository.common.Condition.equal;
import static bps.core.repository.common.Join.joinInner;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.core.util.UserUtils;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Tag;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class for tag service management. All business logic for tag placed in here.
 */
@Service
public class TagService extends BaseMasterDataService<Tag> implements ITagService {

    /**
     * Tag service constructor. All inheritors almost always needed CommonRepository, so move one
     * here.
     *
     * @param repository             common repository for all master data services
     */
    @Autowired
    public TagService(CommonRepository repository) {
        setCommonRepository(repository);
    }

    @Override
    Class<Tag> getTypeClass() {
        return Tag.class;
    }

    @Override
    boolean isUsed(long id) {
        // Used in document versions.
        return getCommonRepository().count(DocumentVersion.class,
                new Filter()
                        .join(
                                joinInner("tags", "tag")
                        )
                        .where(equal("document.deleted", false),
                                equal("tag.id", id),
                                equal("tag.deleted", false))) > 0;
    }

    @Override
    public Tag newInstance() {
        return new Tag();
    }

    @Override
    public List<MasterDataDto> like(String term) {
        List<MasterDataDto> result = new ArrayList<>();
        // Titles are joined per language, and only the title in the user's context language is
        // searched, with the term matched anywhere in it.
        List<Tag> tags = getCommonRepository().all(getTypeClass(), new Filter()
                .join(joinInner("titles", "title"))
                .where(equal("deleted", false),
                        equal("key(title)", UserUtils.getContextLanguage()),
                        anywhere("title", term).ifNotEmpty()));
        if (tags != null) {
            // Each value takes the form id:::title, for example 7:::Invoice, which is the same
            // format the inherited all() builds.
            tags.forEach(x -> result.add(new MasterDataDto(x.getTitle(),
                    String.format("%s%s%s", x.getId(), ":::", x.getTitle()))));
        }
        // The new entry is added only when no returned title equals the term, ignoring case. For
        // example, the term "invoice" with only "Invoices" found adds "new:invoice" as both title
        // and value, while a found "INVOICE" adds nothing. A null term yields "new:null".
        if (result.size() == 0 || result.stream()
                .noneMatch(x -> x.getTitle().equalsIgnoreCase(term))) {
            String newId = String.format("%s%s", "new:", term);

            // Nothing was found in db => add term as new
            result.add(new MasterDataDto(newId,
                    newId));
        }
        return result;
    }
}
