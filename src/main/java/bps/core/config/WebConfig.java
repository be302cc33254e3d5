/*
 * Registers the platform's MVC extensions when Spring configures MVC. The injected repositories
 * and BPS are handed to the resolvers, converters and interceptor created in the add methods. A
 * Tomcat customizer and the locale resolver are declared as beans.
 */
package bps.core.config;

import bps.core.component.BPS;
import bps.core.repository.CommonRepository;
import bps.core.util.formatters.DateFormatterFactory;
import bps.core.web.EntityConverters;
import bps.core.web.MenuInterceptor;
import bps.core.web.TableArgumentResolver;
import bps.core.web.UserArgumentResolver;
import bps.module.admin.repository.BPSFileRepository;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.format.datetime.standard.DateTimeFormatterRegistrar;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * The MVC parts the platform owns: the User and Table arguments, the entity and file conversions,
 * the program's date format, the menu on every page and the sign-in page.
 */
@Configuration
public class WebConfig extends WebMvcConfigurerAdapter {

    @Autowired
    private CommonRepository repository;

    @Autowired
    private BPSFileRepository fileRepository;

    @Autowired
    private BPS bps;

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Custom resolvers are consulted after Spring's built-in ones, so they only take argument
        // types that the built-in resolvers leave unhandled.
        argumentResolvers.add(new UserArgumentResolver(repository));
        argumentResolvers.add(new TableArgumentResolver());
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Only the date formatter is set, so java.time dates in requests and views use the
        // program's own pattern, while times keep Spring's defaults.
        DateTimeFormatterRegistrar dates = new DateTimeFormatterRegistrar();
        dates.setDateFormatter(DateTimeFormatter.ofPattern(DateFormatterFactory.DATE_PATTERN));
        dates.registerFormatters(registry);
        registry.addConverter(EntityConverters.idToEntity(repository));
        registry.addConverter(EntityConverters.guidToFile(fileRepository));
        registry.addConverter(EntityConverters.uploadToFile());
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so every handled request passes through the menu
        // interceptor.
        registry.addInterceptor(new MenuInterceptor(repository, bps));
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // Serves the view for /login directly; this is the page that SecurityConfig names as
        // loginPage and permits.
        registry.addViewController("/login").setViewName("login");
    }

    /** Jar manifests of some libraries name jars that are not there; Tomcat need not follow them. */
    @Bean
    public EmbeddedServletContainerCustomizer skipManifestScan() {
        // The casts require the embedded container to be Tomcat with its standard jar scanner; any
        // other container fails with a ClassCastException at start.
        return container -> ((TomcatEmbeddedServletContainerFactory) container).addContextCustomizers(
                context -> ((StandardJarScanner) context.getJarScanner()).setScanManifest(false));
    }

    @Bean
    public LocaleResolver localeResolver() {
        AcceptHeaderLocaleResolver resolver = new AcceptHeaderLocaleResolver();
        // Requests without Accept-Language get English; a header naming neither supported language
        // also falls back to English.
        resolver.setDefaultLocale(Locale.ENGLISH);
        // A requested locale is matched in full or else by language, so de-AT resolves to German.
        resolver.setSupportedLocales(Arrays.asList(Locale.ENGLISH, Locale.GERMAN));
        return resolver;
    }
}
