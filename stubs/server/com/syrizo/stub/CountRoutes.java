/*
 * Stand-in ERP server: (paths of issue 4).
 */
package com.syrizo.stub;

class CountRoutes {
    static void register(ErpStub s) {
    }
}
