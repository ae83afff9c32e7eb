/*
 * Stand-in ERP server: (paths of issue 5).
 */
package com.syrizo.stub;

class InfoVerifyRoutes {
    static void register(ErpStub s) {
    }
}
