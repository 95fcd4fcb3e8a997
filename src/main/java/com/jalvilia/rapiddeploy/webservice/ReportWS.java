/*
 * Declares an empty public class with no annotations, fields or methods.
 */
package com.jalvilia.rapiddeploy.webservice;

public class ReportWS {
}
