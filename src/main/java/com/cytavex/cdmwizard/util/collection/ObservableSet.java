/*
 * Wraps a Set, forwarding reads to a backing set and reporting each change that alters it to two
 * kinds of listener. AdvancedObserver callbacks fire per added or removed element, or once as
 * onClear. Each plain Observer then gets one call with the whole set. Changes happen only through
 * the Set methods, since the iterator refuses remove. Null elements are rejected unless allowNull
 * is set, and null observers are always rejected.
 */
package com.cytavex.cdmwizard.util.collection;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import java8.util.stream.StreamSupport;

public class ObservableSet<T> implements Set<T> {

    /**
     * Both listener lists are ArrayLists, so registering the same observer twice notifies it
     * twice, and removeObserver drops one occurrence.
     */
    private final List<Observer<T>> observers = new ArrayList<>();
    private final List<AdvancedObserver<T>> advancedObservers = new ArrayList<>();
    private final Set<T> backingSet;
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean allowNull;

    /**
     * Built on Collections.emptySet(), so any add through it passes the null check and then throws
     * UnsupportedOperationException from the backing set.
     */
    private static final ObservableSet<?> EMPTY = ObservableSet.of(Collections.emptySet());

    private ObservableSet(Set<T> backingSet) {
        this(backingSet, false);
    }

    private ObservableSet(Set<T> backingSet, boolean allowNull) {
        this.backingSet = backingSet;
        this.allowNull = allowNull;
    }

    public void addObserver(Observer<T> observer) {
        checkNonNull(observer);
        observers.add(observer);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    public void addObserver(AdvancedObserver<T> observer) {
        checkNonNull(observer);
        advancedObservers.add(observer);
    }

    public void removeObserver(AdvancedObserver<T> observer) {
        advancedObservers.remove(observer);
    }

    @Override
    public int size() {
        return backingSet.size();
    }

    @Override
    public boolean isEmpty() {
        return backingSet.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return backingSet.contains(o);
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            final Iterator<T> backingIterator = backingSet.iterator();

            @Override
            public boolean hasNext() {
                return backingIterator.hasNext();
            }

            @Override
            public T next() {
                return backingIterator.next();
            }

            // Removal through the iterator is refused, so no element can leave the set without the
            // observers hearing of it.
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return backingSet.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(T1[] a) {
        return backingSet.toArray(a);
    }

    @Override
    public boolean add(T object) {
        checkNonNullIfNotAllowed(object);
        // The backing set decides what counts as new: a duplicate returns false and triggers no
        // callback.
        boolean result = backingSet.add(object);
        if (result) {
            // forEach just to have all the observers notified before the global one
            for (AdvancedObserver<T> observer : advancedObservers) {
                observer.onAdded(object);
            }
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean remove(Object o) {
        // The cast to T is not checked at run time; an object of another type simply is not found,
        // and nothing is notified.
        @SuppressWarnings("unchecked") T objectToRemove = (T) o;
        boolean result = backingSet.remove(objectToRemove);
        if (result) {
            for (AdvancedObserver<T> observer : advancedObservers) {
                observer.onRemoved(objectToRemove);
            }
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return backingSet.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Every element is null-checked before any is added, so a null aborts the call with the
        // set unchanged. Example: addAll([a, b]) on {a} calls onAdded(b) only, then onSetChanged
        // once.
        StreamSupport.stream(c).forEach(this::checkNonNullIfNotAllowed);
        boolean result = false;
        for (T element : c) {
            boolean added = backingSet.add(element);
            if (added) {
                result = true;
                for (AdvancedObserver<T> observer : advancedObservers) {
                    observer.onAdded(element);
                }
            }
        }
        if (result) {
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        StreamSupport.stream(c).forEach(this::checkNonNullIfNotAllowed);
        // A copy taken before retainAll shows which elements went. Each one still in the copy but
        // gone from the backing set gets onRemoved, in the copy's iteration order.
        final Set<T> beforePerformingMethod = new LinkedHashSet<>(backingSet);
        boolean result = backingSet.retainAll(c);
        if (result) {
            for (T object : beforePerformingMethod) {
                if (!backingSet.contains(object)) {
                    for (AdvancedObserver<T> observer : advancedObservers) {
                        observer.onRemoved(object);
                    }
                }
            }
            notifyObservers();
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;

        // Iterates the argument, not the set, so a value repeated in c is removed and reported
        // only once; the second remove returns false.
        for (Object object : c) {
            @SuppressWarnings("unchecked") T castedObject = (T) object;
            boolean removed = backingSet.remove(castedObject);
            if (removed) {
                result = true;
                for (AdvancedObserver<T> observer : advancedObservers) {
                    observer.onRemoved(castedObject);
                }
            }
        }

        if (result) {
            notifyObservers();
        }
        return result;
    }

    @Override
    public void clear() {
        // Unlike the other mutators, clear notifies even when the set was already empty.
        backingSet.clear();
        for (AdvancedObserver<T> observer : advancedObservers) {
            observer.onClear();
        }
        notifyObservers();
    }

    private void notifyObservers() {
        for (Observer<T> observer : observers) {
            observer.onSetChanged(this);
        }
    }

    private static void checkNonNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object is null!");
        }
    }

    /**
     * Package-private and final; throws NullPointerException for a null element unless allowNull
     * is true.
     */
    final void checkNonNullIfNotAllowed(Object object) {
        if ((object == null) && !allowNull) {
            throw new NullPointerException("Object is null!");
        }
    }

    public static <G> ObservableSet<G> of(Set<G> set) {
        // Wraps the given set without copying it, so changes made straight to that set bypass the
        // observers.
        return new ObservableSet<G>(set);
    }

    public static <G> ObservableSet<G> create() {
        return new ObservableSet<G>(new HashSet<>());
    }

    /**
     * Returns the shared empty set, backed by {@link Collections#emptySet()}.
     */
    public static <G> ObservableSet<G> empty() {
        // Every element type gets the same instance; the unchecked cast cannot mistype anything
        // because the set holds no elements.
        @SuppressWarnings("unchecked") final ObservableSet<G> result = (ObservableSet<G>) EMPTY;
        return result;
    }

    @SuppressWarnings("unused")
    @java8.lang.FunctionalInterface
    public interface Observer<T> {
        /**
         * Called once per changing operation, after every AdvancedObserver callback for that
         * operation.
         */
        void onSetChanged(ObservableSet<T> observableSet);
    }

    @SuppressWarnings("unused")
    public interface AdvancedObserver<T> {
        void onAdded(T added);

        void onRemoved(T removed);

        /**
         * Called by clear instead of one onRemoved per element.
         */
        void onClear();
    }
}
