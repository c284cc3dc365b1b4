package com.telletix.oncall.config;

import org.hibernate.ejb.HibernatePersistence;

/**
 * Persistence provider of the PostgreSQL path. DataConfig subclasses it to run the PostgreSQL
 * start-up SQL once the entity manager factory, and with it the hbm2ddl update, is built.
 */
@SuppressWarnings("deprecation")
public class CustomHibernatePersistence extends HibernatePersistence {
}
