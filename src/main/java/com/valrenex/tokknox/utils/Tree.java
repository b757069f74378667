package com.valrenex.tokknox.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of values, built from {@link Node}s.
 */
public class Tree<T> {

    /**
     * One value in the tree with its children. The parent link is left out of JSON, so a tree
     * read back from JSON must be relinked with setParent.
     */
    public static class Node<T> {
        private T data;
        private transient Node<T> parent;
        private List<Node<T>> children = new ArrayList<>();

        public Node(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        /**
         * Null at the root.
         */
        public Node<T> getParent() {
            return parent;
        }

        public void setParent(Node<T> parent) {
            this.parent = parent;
        }

        public List<Node<T>> getChildren() {
            return children;
        }

        /**
         * Adds the value as the last child and returns its node.
         */
        public Node<T> addChild(T data) {
            Node<T> child = new Node<>(data);
            child.parent = this;
            children.add(child);
            return child;
        }
    }
}
