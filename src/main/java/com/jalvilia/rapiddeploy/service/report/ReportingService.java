package com.jalvilia.rapiddeploy.service.report;

/**
 * Bean "reportingService"; the screens look it up but call no method on it.
 */
public interface ReportingService {
}
