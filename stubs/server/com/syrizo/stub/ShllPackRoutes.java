/*
 * Stand-in ERP server: (paths of issue 11).
 */
package com.syrizo.stub;

class ShllPackRoutes {
    static void register(ErpStub s) {
    }
}
