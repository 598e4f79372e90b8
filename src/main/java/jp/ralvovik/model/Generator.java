/*
 * Builds callback chains: each Generator node has a transform, a consumer and a next node. resume
 * pushes a value through consecutive transforms; when a transform returns a Generator, that
 * Generator replaces the next node and takes over its transform, consumer and successor, so the
 * chain goes on when it resumes, and a value reaching a node with no transform is parked until
 * thenApply sets one. deliverTo sends side values to the first node with a consumer. OutputHolder
 * gives a head node to resume or emit on, GeneratorRunner steps a Producer until it returns null,
 * and Sink joins several generators.
 */
package jp.ralvovik.model;

public final class Generator {
    private Transform transform;
    private Generator next;
    private Object pendingValue;
    private boolean hasPending;
    public Consumer consumer;

    public Generator() {}

    public static Generator fromSupplier(Transform supplier) {
        // The supplier is called with null and its result must be a Generator, or the cast throws
        // ClassCastException.
        return (Generator) supplier.func(null);
    }

    public static Generator fromProducer(Producer handler) {
        GeneratorRunner runner = new GeneratorRunner();
        OutputHolder holder = new OutputHolder();
        runner.outputHolder = holder;
        runner.counter = 0;

        // The first step runs right away and the head is returned afterwards, so a run that
        // finishes synchronously has already parked its count there for thenApply to deliver.
        runner.advance(handler);
        return holder.head;
    }

    final void resume(Object value) {
        Object input = value;
        Generator current = this;
        while (current.transform != null) {
            Object result = current.transform.func(input);

            if (result instanceof Generator) {
                Generator nextGen = (Generator) result;
                if (current.next != null) {
                    nextGen.transform = current.next.transform;
                    nextGen.consumer = current.next.consumer;
                    nextGen.next = current.next.next;
                }
                current.next = nextGen;
                return;
            }

            // With no next node the value is dropped.
            if (current.next == null) {
                return;
            }

            input = result;
            current = current.next;
        }
        current.pendingValue = input;
        current.hasPending = true;
    }

    public final void setConsumer(Consumer handler) {
        this.consumer = handler;
    }

    public final Generator thenApply(Transform transform) {
        this.transform = transform;
        if (next == null) {
            next = new Generator();
        }
        // A value that arrived early is delivered now. A null value can be parked too, so a
        // flag records that something is waiting.
        if (hasPending) {
            Object value = pendingValue;
            hasPending = false;
            pendingValue = null;
            resume(value);
        }
        return next;
    }

    final boolean deliverTo(Object value) {
        Generator current = this;
        // Walks forward until a node has a consumer; false means no node was listening.
        while (current.consumer == null) {
            if (current.next == null) {
                return false;
            }
            current = current.next;
        }
        current.consumer.func(value);
        return true;
    }

    public interface Transform {
        Object func(Object value);
    }

    public interface Producer {
        Generator yield(int step);
    }

    public static final class Sink {
        private int limit = 0;
        private int received = 0;
        private int activeCount = 0;
        public final OutputHolder holder = new OutputHolder();

        /**
         * Only the first value from all subscribed sources is forwarded.
         */
        private void onValue(Object value) {
            if (activeCount == 0) {
                holder.emitValue(value);
            }
            activeCount++;
        }

        /**
         * After as many completions as subscriptions, the head is resumed with null.
         */
        private Object onComplete(Object result) {
            received++;
            if (received >= limit) {
                holder.pushValue(null);
            }
            return null;
        }

        public final void subscribe(Generator source) {
            limit++;
            source.thenApply((Transform) result -> onComplete(result)).setConsumer(val -> onValue(val));
        }
    }

    public static final class GeneratorRunner {
        OutputHolder outputHolder;
        int counter;

        public GeneratorRunner() {
            counter = 0;
        }

        private Object stepWith(Producer pro, Object result) {
            counter++;
            advance(pro);
            return null;
        }

        private void forward(Object value) {
            outputHolder.emitValue(value);
        }

        /**
         * Example: yield returns generators for steps 0 and 1 and null for step 2; each
         * generator's completion increments counter and calls yield again, and at step 2 the head
         * resumes with 2. Values the generators emit go to the head's consumer.
         */
        final void advance(Producer producer) {
            Generator subGen = producer.yield(counter);
            if (subGen == null) {
                outputHolder.pushValue(counter);
                return;
            }

            GeneratorRunner self = this;
            subGen.thenApply((Transform) result -> self.stepWith(producer, result))
                  .setConsumer(value -> self.forward(value));
        }
    }

    public interface Consumer {
        void func(Object value);
    }

    public static final class OutputHolder {
        public Generator head = new Generator();

        public final void pushValue(Object value) {
            head.resume(value);
        }

        public final void emitValue(Object value) {
            head.deliverTo(value);
        }
    }
}
