// A stand-in for the attribution SDK's config task, written from the calls of ab$5$3 only: running it
// runs that step.
package com.appsflyer.internal;

final class ab$5 implements Runnable {
    final ab this$0;

    ab$5(ab owner) {
        this.this$0 = owner;
    }

    @Override
    public void run() {
        new ab$5$3(this).run();
    }
}
