package com.telletix.oncall.config;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class CustomPostgreSQLDialect extends PostgreSQL82Dialect {

  public CustomPostgreSQLDialect() {
    super();
    
    // Maps JDBC TIMESTAMP columns, including those made by the hbm2ddl update, to timestamp with
    // time zone.
    this.registerColumnType(Types.TIMESTAMP, "timestamp with time zone");
    // minute() of an interval, such as avg(timeCreated - timeRaised), gives the whole span in
    // minutes, not its minutes field.
    this.registerFunction("minute", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(floor(extract(epoch from ?1) / 60) as integer)"));
  }
}
