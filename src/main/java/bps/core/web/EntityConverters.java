/*
 * Static factories for converters used when binding request values: a String id becomes an entity
 * loaded through CommonRepository, a guid becomes a stored file looked up by the file repository,
 * and a non-empty upload becomes a new BPSFile with its content attached. Blank ids and guids, and
 * empty uploads, convert to null rather than failing.
 */
package bps.core.web;

import bps.core.model.DBEntity;
import bps.core.repository.CommonRepository;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;
import bps.module.admin.repository.BPSFileRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * The conversions the platform owns: a String id to its entity, a file guid to the stored file,
 * and an uploaded part to a new, unsaved file.
 */
public final class EntityConverters {

    private EntityConverters() {
    }

    public static GenericConverter idToEntity(CommonRepository repository) {
        return new GenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Collections.singleton(new ConvertiblePair(String.class, DBEntity.class));
            }

            // The target class comes from the TypeDescriptor, so one converter serves every
            // DBEntity subclass; " 42 " is trimmed and loaded as id 42, while a non-numeric id
            // makes Long.valueOf throw NumberFormatException.
            @Override
            @SuppressWarnings("unchecked")
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                String id = (String) source;
                return StringUtils.hasText(id)
                        ? repository.get((Class<DBEntity>) targetType.getType(), Long.valueOf(id.trim())) : null;
            }
        };
    }

    public static Converter<String, BPSFile> guidToFile(BPSFileRepository files) {
        return new Converter<String, BPSFile>() {
            @Override
            public BPSFile convert(String guid) {
                return StringUtils.hasText(guid) ? files.findOne(guid.trim()) : null;
            }
        };
    }

    public static Converter<MultipartFile, BPSFile> uploadToFile() {
        return new Converter<MultipartFile, BPSFile>() {
            @Override
            public BPSFile convert(MultipartFile upload) {
                return upload.isEmpty() ? null : toFile(upload);
            }
        };
    }

    /**
     * The name is the original file name with any path stripped, and the whole upload is read into
     * memory; the IOException is rethrown unchecked because Converter.convert cannot declare
     * checked exceptions. The guid stays null, so BPSFile.onPersist assigns one when the file is
     * saved.
     */
    private static BPSFile toFile(MultipartFile upload) {
        BPSFile file = new BPSFile();
        file.setName(StringUtils.getFilename(upload.getOriginalFilename()));
        file.setMimeType(upload.getContentType());
        file.setSize(upload.getSize());
        file.setLastModification(new Date());
        BPSFileContent content = new BPSFileContent();
        try {
            content.setBytes(upload.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.setContent(content);
        return file;
    }
}
