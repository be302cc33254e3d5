/*
 * Stores and restores a user's saved document search filters. save turns a filter DTO into a
 * DocumentFilter entity, loading author, category, classification, status and tags by numeric id,
 * and replaces any earlier filter with the same owner and custom title. get maps an entity back to
 * a DTO, and all lists the filters owned by a user for selection. Tags, and the entries listed by
 * all, carry a combined "id:::title" string as their id, which prepareTags builds for tag DTOs
 * that still hold a bare id. Every method works through the single injected CommonRepository
 * inside a transaction.
 */
package bps.module.dms.service.folder;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.folder.DocumentFilter;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentFilterService implements IDocumentFilterService {

    private CommonRepository repository;

    public DocumentFilterService(CommonRepository commonRepository) {
        repository = commonRepository;
    }

    @Override
    @Transactional
    public List<MasterDataDto> all(User user) {
        // Each saved filter becomes a choice labelled with its title whose id joins id and title,
        // so id 5 titled "Mine" gives "5:::Mine".
        return repository.all(DocumentFilter.class, new Filter()
                        .where(new ConditionValue[]{Condition.equal("owner", user).ifNotEmpty()})).stream()
                .map(x -> new MasterDataDto(x.getTitle(), String.format("%s%s%s", x.getId().toString(), ":::", x.getTitle())))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void delete(Long id, User user) {
        repository.delete(DocumentFilter.class, id, user);
    }

    @Override
    @Transactional
    public long save(DocumentFilterDto filter, User user) {
        // The lookup key is the custom title plus the owner; a match is deleted, so saving under
        // an existing title replaces it, and the id returned belongs to the new entity, not the
        // old one.
        DocumentFilter existFilter = repository.find(DocumentFilter.class, new Filter().where(Condition.equal("title", filter.getCustomFilterTitle()), Condition.equal("owner", user)));

        if (existFilter != null) {
            // If a later step throws an unchecked exception, such as NumberFormatException from
            // parseLong, Spring rolls the transaction back and this delete is undone too.
            repository.delete(DocumentFilter.class, existFilter.getId());
        }

        DocumentFilter documentFilter = new DocumentFilter();
        documentFilter.setOwner(user);

        // The author id is only checked for emptiness, while the next three ids are trimmed for
        // the check; any id that is not a plain decimal number makes Long.parseLong throw
        // NumberFormatException.
        if (filter.getAuthor() != null && filter.getAuthor().getId() != null && !filter.getAuthor().getId().isEmpty()) {
            documentFilter.setAuthor(repository.get(User.class, Long.parseLong(filter.getAuthor().getId())));
        }
        if (filter.getCategory() != null && filter.getCategory().getId() != null && !filter.getCategory().getId().trim().isEmpty()) {
            documentFilter.setCategory(repository.get(Category.class, Long.parseLong(filter.getCategory().getId())));
        }
        if (filter.getClassification() != null && filter.getClassification().getId() != null && !filter.getClassification().getId().trim().isEmpty()) {
            documentFilter.setClassification(repository.get(Classification.class, Long.parseLong(filter.getClassification().getId())));
        }
        if (filter.getStatus() != null && filter.getStatus().getId() != null && !filter.getStatus().getId().trim().isEmpty()) {
            documentFilter.setStatus(repository.get(Status.class, Long.parseLong(filter.getStatus().getId())));
        }
        if (filter.getTags() != null) {
            // Tag ids must be bare numbers here; an id already in the combined "id:::title" form
            // would fail in parseLong.
            filter.getTags().forEach(x -> {
                documentFilter.getTags().add(repository.get(Tag.class, Long.parseLong(x.getId())));
            });
        }

        documentFilter.setName(filter.getName());
        documentFilter.setNumber(filter.getNumber());
        documentFilter.setVersion(filter.getVersion());
        // Without filter data the new entity is saved with no title.
        if (filter.getFilterData() != null) {
            documentFilter.setTitle(filter.getFilterData().getTitle());
        }

        documentFilter.setValidityDateFrom(filter.getValidityDateFrom());
        documentFilter.setValidityDateTo(filter.getValidityDateTo());

        repository.save(documentFilter);

        // The id is read from the same instance after save, so it expects the repository to assign
        // the generated id onto it.
        return documentFilter.getId();
    }

    @Override
    @Transactional
    public DocumentFilterDto get(long id) {
        // When the repository returns null, an empty DTO comes back rather than null.
        DocumentFilter filter = repository.get(DocumentFilter.class, id);
        DocumentFilterDto dto = new DocumentFilterDto();
        if (filter != null) {
            if (filter.getAuthor() != null) {
                dto.setAuthor(new MasterDataDto(filter.getAuthor().getFullName(), filter.getAuthor().getId().toString()));
            }
            if (filter.getCategory() != null) {
                dto.setCategory(new MasterDataDto(filter.getCategory().getTitle(), filter.getCategory().getId().toString()));
            }
            if (filter.getClassification() != null) {
                dto.setClassification(new MasterDataDto(filter.getClassification().getTitle(), filter.getClassification().getId().toString()));
            }
            if (filter.getStatus() != null) {
                dto.setStatus(new MasterDataDto(filter.getStatus().getTitle(), filter.getStatus().getId().toString()));
            }
            if (filter.getTags() != null) {
                // Tags get the combined id, e.g. id 3 titled "Draft" gives "3:::Draft", while
                // filterData below carries the bare id.
                dto.setTags(new ArrayList<>());
                filter.getTags().forEach(x -> {
                    dto.getTags().add(new MasterDataDto(x.getTitle(), String.format("%s%s%s", x.getId().toString(), ":::", x.getTitle())));
                });
            }

            dto.setName(filter.getName());
            dto.setVersion(filter.getVersion());
            dto.setFilterData(new MasterDataDto(filter.getTitle(), filter.getId().toString()));
            dto.setNumber(filter.getNumber());

            dto.setValidityDateFrom(filter.getValidityDateFrom());
            dto.setValidityDateTo(filter.getValidityDateTo());
        }
        return dto;
    }

    @Override
    @Transactional
    public void prepareTags(List<MasterDataDto> tags) {
        // Changes the given DTOs in place. A null or empty list does nothing. After the first pass
        // an id like "7" becomes "7:::Open", and a later call leaves such ids as they are.
        if (tags != null && tags.size() > 0) {
            // Turns each tag id into the combined "id:::title" form
            tags.stream().filter(x -> !x.getId().contains(":::")).forEach(x -> {
                // Only ids without the marker reach here, so parseLong sees the bare number.
                Tag currTag = repository.get(Tag.class, Long.parseLong(x.getId()));
                // The new id keeps the DTO's own number but takes the title stored on the Tag, and
                // the DTO's title is overwritten with it too.
                x.setId(String.format("%s%s%s", x.getId(), ":::", currTag.getTitle()));
                x.setTitle(currTag.getTitle());
            });
        }
    }

}
