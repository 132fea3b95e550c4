/*
 * Finds the routes whose path pattern fits a request path by walking a tree of path segments
 * instead of testing every route. Construction splits each route path on '/' into constant and
 * {variable} segments and threads them into a tree under a RootSegment node. Equal segments share
 * a node, and each route hangs on the node of its last segment. select splits the request path the
 * same way and descends one token per level, trying constant children before variable ones. At the
 * final depth it confirms each candidate with the route's own path match, which also yields the
 * variable values. Results are lazy, so each iteration reruns the walk.
 */
package com.drasator.http.server.undertow;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.drasator.protocols.http.server.DrasatorHttpServiceLoader;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.util.Providers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

public final class TreeRouteSelector implements RouteSelector {
    private final RouteTree mRouteTree;

    public TreeRouteSelector(final Iterable<Route> theRoutes) {
        // The tree is built once from the given routes and never changes afterwards.
        mRouteTree = RouteTree.build(theRoutes);
    }

    @Nonnull
    public Iterable<RouteSelection> select(@Nonnull String thePath) {
        return mRouteTree.select(thePath);
    }

    private static final class RouteTree implements RouteSelector {
        private final RouteTreeNode mRoot;

        public RouteTree(final RouteTreeNode theRoot) {
            mRoot = theRoot;
        }

        static RouteTree build(final Iterable<Route> theRoutes) {

            // Each route is compiled into its segment list first, so the tree builder can index
            // segments by position.
            final List<CompiledRoute> aCompiledRoutes = Streams.stream(theRoutes).map(CompiledRoute::create).collect(Collectors.toList());

            final RouteTreeNode aRoot = buildTree(aCompiledRoutes);

            return new RouteTree(aRoot);
        }

        private static RouteTreeNode buildTree(final List<CompiledRoute> theRoutes) {
            // The root node's RootSegment is never tested against a token, because select starts
            // by looking at the root's children.
            final RouteTreeNode aRoot = new RouteTreeNode(new RootSegment());

            for (final CompiledRoute aRoute : theRoutes) {
                // special case where route is for the root
                if (aRoute.size() == 0) {
                    // A route whose path yields no segments, such as "/", hangs directly on the
                    // root and is served only by the empty-path case in select.
                    aRoot.route(aRoute.route());
                }
                else {
                    addToSubtree(aRoot, aRoute, 0);
                }
            }

            return aRoot;
        }

        /**
         * Descends one segment per call, creating a child where none is equal yet. Example:
         * "/a/{id}" and "/a/{id}/b" share nodes a and {id}, with the first route on {id} and the
         * second on b. "/a/{key}" gets its own child, because variable equality compares the name.
         */
        private static void addToSubtree(final RouteTreeNode theNode, final CompiledRoute theRoute, final int theIndex) {
            final RouteSegment aSegment = theRoute.get(theIndex);

            RouteTreeNode aNode = theNode.mChildren.get(aSegment);
            if (aNode == null) {
                aNode = new RouteTreeNode(aSegment);
                theNode.mChildren.put(aSegment, aNode);
            }

            if (theIndex + 1 < theRoute.size()) {
                addToSubtree(aNode, theRoute, theIndex + 1);
            }
            else {
                aNode.route(theRoute.route());
            }
        }

        @Override
        public String toString() {
            final String indent = "";
            final StringBuilder aBuilder = new StringBuilder("Routes:\n");

            aBuilder.append(mRoot.toString(""));

            return aBuilder.toString();
        }

        /**
         * Both return paths hand back a lambda Iterable, so no tree walk happens until iterator()
         * is called.
         */
        @Nonnull
        public Iterable<RouteSelection> select(@Nonnull String thePath) {
            // Tokens are trimmed and empty tokens dropped, so "/a//b/" and "a/b" both give [a, b].
            final List<String> aPathTokens = Splitter.on('/').omitEmptyStrings().trimResults().splitToList(thePath);


            // special route that has no path
            if (aPathTokens.isEmpty()) {
                if (mRoot.hasRoutes()) {
                    return () -> mRoot.routes().map(r -> new RouteSelection(r, ImmutableMap.of())).iterator();
                }
                else {
                    return ImmutableList.of();
                }
            }

            // The trailing slash is removed so that the route's full-path match sees "/a/b" for
            // "/a/b/".
            return () -> select(mRoot, Strings2.withoutTrailingSlash(thePath), aPathTokens, 0).iterator();
        }

        /**
         * Caches the first non-null value; a supplier that returns null is called again on every
         * get.
         */
        private static <T> Supplier<T> memoize(final Supplier<T> theSupplier) {
            return new Supplier<T>() {
                private T mElem;

                @Override
                public T get() {
                    if (mElem == null) {
                        mElem = theSupplier.get();
                    }

                    return mElem;
                }
            };
        }

        /**
         * Walks one token per level and returns a lazy stream. A path with more tokens than the
         * tree is deep yields nothing, because the deepest nodes have no children. A route
         * registered deeper than the path is never reached either.
         */
        private Stream<RouteSelection> select(@Nonnull RouteTreeNode theNode, @Nonnull final String theFullPath, @Nonnull final List<String> thePath, final int thePathIndex) {
            final String aRouteSegment = thePath.get(thePathIndex);

            // Constant children must equal the token exactly.
            final Stream<RouteTreeNode> aConsts = theNode.mChildren.keySet()
                                                                   .stream()
                                                                   .filter(theSegment -> theSegment.type() == SegmentType.Constant)
                                                                   .map(theNode.mChildren::get)
                                                                   .filter(node -> node.mSegment.matches(aRouteSegment));

            // Variable children accept any token, so every variable branch is followed alongside
            // the constant ones.
            final Stream<RouteTreeNode> aVarNodes = theNode.mChildren.keySet()
                                                                   .stream()
                                                                   .filter(theSegment -> theSegment.type() == SegmentType.Variable)
                                                                   .map(theNode.mChildren::get)
                                                                   .filter(node -> node.mSegment.matches(aRouteSegment));

            // Constant nodes come first, so at each level routes under literal segments precede
            // routes under variables in the result. Example: for "/users/me", a route "/users/me"
            // is yielded before "/users/{id}".
            final Stream<RouteTreeNode> aMatchingNodes = Stream.concat(aConsts, aVarNodes);
            // at last segment in URL
            if (thePathIndex == thePath.size() - 1) {
                // The tree only narrows the candidates. Each route at a matching last-level node
                // is still checked against the full path, and routes whose pattern rejects it are
                // dropped; a match produces the variable bindings.
                return aMatchingNodes.filter(RouteTreeNode::hasRoutes)
                                     .flatMap(RouteTreeNode::routes)
                                     .map(r -> r.path().matches(theFullPath) ? new RouteSelection(r, r.path().match(theFullPath)) : null)
                                     .filter(Objects::nonNull);
            }
            // else go all the way down the tree
            else {
                // Every matching child is searched, so one path can select routes from several
                // branches.
                return aMatchingNodes.flatMap(n -> select(n, theFullPath, thePath, thePathIndex + 1));
            }
        }
    }

    private static final class RouteTreeNode {
        private final RouteSegment mSegment;
        /**
         * These are the routes whose path ends at this node, kept in insertion order with
         * duplicates collapsed.
         */
        private final Set<Route> mRoutes = Sets.newLinkedHashSet();
        /**
         * Children are keyed by segment value, so equal segments from different routes reuse one
         * node.
         */
        private final Map<RouteSegment, RouteTreeNode> mChildren = Maps.newLinkedHashMap();

        private RouteTreeNode(final RouteSegment theSegment) {
            mSegment = theSegment;
        }

        /**
         * Each level indents its children by one more tab.
         */
        private String toString(String theIndent) {
            final StringBuilder aBuilder = new StringBuilder();
            aBuilder.append(theIndent).append(mSegment).append("\n");

            mChildren.values().stream().map(aNode -> aNode.toString(theIndent + "\t") + "\n").forEach(aBuilder::append);

            // Removes the final newline, so a parent can append its own "\n" after each child
            // without blank lines.
            return aBuilder.deleteCharAt(aBuilder.length() - 1).toString();
        }

        public void route(final Route theRoute) {
            mRoutes.add(theRoute);
        }

        public boolean hasRoutes() {
            return !mRoutes.isEmpty();
        }

        public Stream<Route> routes() {
            return mRoutes.stream();
        }
    }

    /**
     * A small optimization to keep the compiled route (list of parsed segments).  This is done w/ an index so that we
     * can directly access a position and we don't have to use an Iterator.
     */
    private static final class CompiledRoute implements RandomAccess, Iterable<RouteSegment> {
        private final List<RouteSegment> mSegments;
        private final Route mRoute;

        public CompiledRoute(final List<RouteSegment> theSegments, final Route theRoute) {
            mSegments = theSegments;
            mRoute = theRoute;
        }

        public Route route() {
            return mRoute;
        }

        public RouteSegment get(int theIndex) {
            return mSegments.get(theIndex);
        }

        public int size() {
            return mSegments.size();
        }

        @Override
        public Iterator<RouteSegment> iterator() {
            return mSegments.iterator();
        }

        static CompiledRoute create(final Route theRoute) {
            // The route path's string form is tokenized, so that text must hold the segments in
            // "/a/{var}" form.
            return new CompiledRoute(tokenize(theRoute.path().toString()), theRoute);
        }

        /**
         * Split rules match select's: on '/', trimmed, empty tokens dropped.
         */
        static List<RouteSegment> tokenize(final String thePath) {
            final List<RouteSegment> aRouteSegments = Lists.newArrayList();

            for (final String aToken : Splitter.on('/').omitEmptyStrings().trimResults().split(thePath)) {
                // A token starting with "{" becomes a variable named by its text without the first
                // and last character, so "{txid}" gives txid; anything else is a constant compared
                // by exact text.
                if (aToken.startsWith("{")) {
                    aRouteSegments.add(new VariableSegment(aToken.substring(1, aToken.length() - 1)));
                }
                else {
                    aRouteSegments.add(new ConstantSegment(aToken));
                }
            }

            return aRouteSegments;
        }
    }

    /**
     * This is how select groups children, so it decides whether constant matches are tried before
     * variable ones.
     */
    private enum SegmentType {
        Variable,
        Constant
    }

    private interface RouteSegment {
        boolean matches(String theSegment);

        SegmentType type();
    }

    private static final class VariableSegment implements RouteSegment {
        private final String mVar;

        public VariableSegment(final String theVar) {
            mVar = theVar;
        }

        /**
         * Any token matches; the actual value is extracted later by the route's own path match.
         */
        @Override
        public boolean matches(final String theSegment) {
            return true;
        }

        public SegmentType type() {
            return SegmentType.Variable;
        }

        public String toString() {
            return "{" + mVar + "}";
        }

        public String var() {
            return mVar;
        }

        @Override
        public boolean equals(final Object theObj) {
            if (this == theObj) {
                return true;
            }
            if (theObj == null || getClass() != theObj.getClass()) {
                return false;
            }
            final VariableSegment aObj = (VariableSegment) theObj;
            return Objects.equals(mVar, aObj.mVar);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mVar);
        }
    }

    private static final class ConstantSegment implements RouteSegment {
        private final String mName;

        public ConstantSegment(final String theName) {
            mName = theName;
        }

        @Override
        public boolean matches(final String theSegment) {
            // The comparison is exact and case-sensitive.
            return mName.equals(theSegment);
        }

        @Override
        public SegmentType type() {
            return SegmentType.Constant;
        }

        @Override
        public boolean equals(final Object theObj) {
            if (this == theObj) {
                return true;
            }
            if (theObj == null || getClass() != theObj.getClass()) {
                return false;
            }
            final ConstantSegment aObj = (ConstantSegment) theObj;
            return Objects.equals(mName, aObj.mName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mName);
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Used only for the root node; it never becomes a child key, so it needs no value equality.
     */
    private static final class RootSegment implements RouteSegment {
        @Override
        public boolean matches(final String theSegment) {
            return true;
        }

        @Override
        public SegmentType type() {
            return SegmentType.Constant;
        }

        @Override
        public String toString() {
            return "/";
        }
    }

    /**
     * Loads routes from the service loader, then prints the route list, the built tree and the
     * selections for sample paths to standard error.
     */
    public static void main(String[] args) {
        final DrasatorHttpServiceLoader aServiceLoader = new DrasatorHttpServiceLoader(OptionalConstructorParam.create(null), Providers.of(null), null);
        final List<Route> aRoutes = StreamSupport.stream(aServiceLoader.services(HttpServiceLoader.ServerContext.create()).spliterator(), false)
                                                 .flatMap(svc -> Streams.stream(svc.routes(HttpPath.ROOT)))
                                                 .collect(Collectors.toList());

        System.err.println(aRoutes);

        final TreeRouteSelector aSelector = new TreeRouteSelector(aRoutes);
        System.err.println(aSelector.mRouteTree.toString());

        System.err.println(aSelector.select("/does/not/match"));
        System.err.println(aSelector.select("/aDb/query"));
        System.err.println(aSelector.select("/aDb/not_tx/remove"));
        System.err.println(aSelector.select("/aDb/transaction/begin/{txid}"));
    }
}
