/*
 * Stand-in ERP server: (paths of issue 6).
 */
package com.syrizo.stub;

class InOutRoutes {
    static void register(ErpStub s) {
    }
}
