/*
 * Stand-in ERP server: (paths of issue 10).
 */
package com.syrizo.stub;

class DzRoutes {
    static void register(ErpStub s) {
    }
}
