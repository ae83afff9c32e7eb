/*
 * Stand-in ERP server: (paths of issue 7).
 */
package com.syrizo.stub;

class PackMoveRoutes {
    static void register(ErpStub s) {
    }
}
