package com.telletix.oncall.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 *  Makes sure all beans with {@link org.springframework.scheduling.annotation.Scheduled} annotation
 *  are automatically scheduled to run regularly.
 */
@Configuration
@EnableScheduling
public class ScheduleConfig {
}
