/*
 * Empty class used as this migration handler's generic domain type.
 */
package com.jalvilia.rapiddeploy.plugins.migration.project.rd34x;

public class RD34XProjectMigrationDomain {

}
