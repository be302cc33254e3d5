package bps.module.dms.service.notificationtemplate;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

/**
 * Реализация сервиса шаблонов для оповещений.
 *
 */
@Service
public class NotificationTemplateService implements INotificationTemplateService {

    /** Имя кэша для шаблонов сообщений. */
    private static final String CACHE_NAME = "DMS_NOTIFICATION_TEMPLATE_CACHE";
    /** Имя кэша для шаблонов сообщений определенного типа. */
    private static final String TYPED_CACHE_NAME = "DMS_TYPED_NOTIFICATION_TEMPLATE_CACHE";
    /** Репозиторий. */
    private final CommonRepository repository;

    /**
     * Возвращает шаблон соощения уведомления.
     *
     * @param id идентификатор сообщения, которое будет возвращено.
     *
     * @return сообщение, идентификатор которого соответствует id.
     */
    @Override
    @Cacheable(value = CACHE_NAME, key = "#id")
    public NotificationTemplate get(long id) {
        // The subjects and texts collections are fetched with the template. The result is cached
        // by id until a save of this template or a delete evicts it.
        return repository.getStateful(NotificationTemplate.class, id, new String[] { "subjects", "texts" });
    }

    /**
     * Сохраняет шаблон сообщения в базу данных.
     *
     * @param template шаблон сообщения.
     * @param executor пользователь, производящий данную операцию.
     *
     * @throws BPException сообщение об ошибке в случае неудачи.
     */
    @Override
    @Caching(evict = {
            @CacheEvict(value = CACHE_NAME, key = "#template.id", condition = "!#template.new"),
            @CacheEvict(value = TYPED_CACHE_NAME, key = "#template.type.name()", condition = "!#template.new")
    })
    public void save(NotificationTemplate template, User executor) throws BPException {
        // Cache entries are evicted only when an existing template is saved. Only a new template
        // is checked against the rule of at most one non-deleted template per type; an existing
        // template is saved without this check.
        if (template.isNew()) {
            boolean exist = repository.count(NotificationTemplate.class, new Filter().where(new ConditionValue[] {
                    Condition.equal("deleted", Boolean.valueOf(false)),
                    Condition.equal("type", template.getType())})) > 0L;
            if (exist)
                throw new BPException("dms.error.notification_template.exist",
                        new BPException.WEP[] { new BPException.WEP("type", template.getType().getTranslatedName()) });
        }
        repository.save(template, executor);
    }

    /**
     * Изменяет поле Deleted.
     *
     * @param id идентификатор шаблона, который подлежит удалению.
     * @param executor пользователь, производящий данную операцию.
     *
     * @throws BPException сообщение об ошибке в случае неудачи.
     */
    @Override
    @Caching(evict = {
            @CacheEvict(value = CACHE_NAME, key = "#id"),
            @CacheEvict(value = TYPED_CACHE_NAME, allEntries = true)
    })
    public void delete(long id, User executor) throws BPException {
        // The typed cache is cleared entirely because only the id is known here, not the
        // template's type.
        repository.delete(NotificationTemplate.class, Long.valueOf(id), executor);
    }

    /**
     * Возвращает шаблон сообщения определенного типа.
     *
     * @param type тип шаблона.
     * @return шаблон сообщения.
     */
    @Override
    @Cacheable(value = TYPED_CACHE_NAME, key = "#type.name()")
    public NotificationTemplate getForType(NotificationType type) {
        // Only non-deleted templates of the type are searched, ordered by id. The result is cached
        // under the type's name until an existing template is saved or any template is deleted.
        return repository.
                find(NotificationTemplate.class, new Filter().where(new ConditionValue[] { Condition.equal("deleted", Boolean.valueOf(false)),
                        Condition.equal("type", type)}), "id", false, new String[] { "subjects", "texts" });
    }


    /**
     * Конструктор.
     *
     * @param repository репозиторий.
     */
    public NotificationTemplateService(CommonRepository repository) {
        this.repository = repository;
    }
}
