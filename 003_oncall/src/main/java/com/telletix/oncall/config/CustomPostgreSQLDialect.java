package com.telletix.oncall.config;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL82Dialect;

public class CustomPostgreSQLDialect extends PostgreSQL82Dialect {

  public CustomPostgreSQLDialect() {
    super();
    
    // Maps JDBC TIMESTAMP columns, including those made by the hbm2ddl update, to timestamp with
    // time zone.
    this.registerColumnType(Types.TIMESTAMP, "timestamp with time zone");
  }
}
