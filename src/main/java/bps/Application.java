/*
 * Boots the Spring application with caching and scheduling switched on; scheduling drives the BPS
 * tick that runs the timer listeners. Extending SpringBootServletInitializer also lets a servlet
 * container start this class.
 */
package bps;

import bps.core.component.BPS;
import bps.module.dms.DmsModule;
import bps.module.dms.component.scheduler.StatusTimerListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the platform with the dms module. DmsModule carries no stereotype, so it is declared here.
 */
@SpringBootApplication
@EnableCaching
@EnableScheduling
public class Application extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public DmsModule dmsModule(BPS bps, StatusTimerListener statusTimerListener) {
        // Spring injects BPS and the status timer listener, and the module receives both through
        // its constructor.
        return new DmsModule(bps, statusTimerListener);
    }
}
