/*
 * Keeps an in-memory index of rules per graph, linking each rule to the resources in its body and
 * head, and builds a parent/child dependency graph of RuleNode objects from those links.
 * Subclasses choose what to index through indexRule and removeRuleFromIndex. addRule and
 * removeRule call them under a write lock and keep the resulting node under its rule URI in
 * _graphIndex, and addRule also rewrites the rule's metadata triples in the store through the
 * driver. The BODY and HEAD maps live on enum constants, so every indexer instance shares them. A
 * background thread periodically recomputes each rule's dirty flag, and RuleNode can render nodes
 * and their subtrees as XML.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulmapper.NodeUtil;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.SparulCommandModifier;
import com.calvilia.triplestore.sparulmapper.TSCURIStore;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * super class for rule indexers.
 *
 */
public abstract class RuleIndexer implements SparulCommandModifier {
	/**
	 * Used only by updateRuleMetadata to delete and insert the rule's metadata triples.
	 */
	private ITripleStoreDriver _driver;
	
	private RuleChangeNotifier _rcn = null;
	private static final Logger _log = Logger.getLogger(RuleIndexer.class);

	
	/**
	 * Starts the dirty-flag thread as soon as the indexer is built, so stop must be called to end
	 * its loop.
	 */
	protected RuleIndexer(ITripleStoreDriver driver) {
		_driver = driver;
		if(_rcn != null) _rcn.stop();
		_rcn = new RuleChangeNotifier();
		Thread dirtyNotificationThread = new Thread(_rcn);
		dirtyNotificationThread.start();
	}
	
	
	/**
	 * Only sets a flag: the loop still finishes its current 100-second wait and runs
	 * clearDirtyFlag once more before it exits.
	 */
	public void stop() {
		_rcn.stop();
	}
	
	
	private class RuleChangeNotifier implements Runnable {
		/**
		 * Volatile so that a stop call from another thread is seen by the loop without extra
		 * locking.
		 */
		private volatile boolean running = true;
		
		public void stop() {
			running = false;
		}
		
		@Override
		public void run() {
			while(running) {
				// sleep 100 seconds
				for(int i=0; i<10*10; i++) {
					try {
						// An interrupt is swallowed and counts as a finished second, so
						// interrupting the thread neither stops it nor shortens the cycle by more
						// than a second.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
				}
				clearDirtyFlag();
			}			
		}
	}
	
	
	/**
	 * defines different indeces (body and head).
	 *
	 */
	protected enum Index {
		BODY,
		HEAD;
		
		/**
		 * Enum constants are singletons, so each map is shared by all RuleIndexer instances; a key
		 * maps to the rules whose body or head contains that element.
		 */
		private Map<IndexElement, List<RuleNode>> _index 
			= new HashMap<IndexElement, List<RuleNode>>();

		protected Map<IndexElement, List<RuleNode>> getIndex() {
			return _index;
		}
		
		/**
		 * Empties both maps but leaves _graphIndex and the parent/child links between RuleNodes as
		 * they are.
		 */
		public static void clearIndexes() {
			for(Index i : Index.values()) {
				i.getIndex().clear();
			}
		}
	}
	
	
	/**
	 * defines indexing operations (for now ADD and REMOVE).
	 */
	protected enum IndexOperation {
		ADD,
		REMOVE;
	}
	
	
	/**
	 * defines which property and value should be used for indexing.
	 *
	 */
	protected static class IndexElement {
		private String _graph;
		private Node _resource;
		/**
		 * Kept only to decide which used/defined list addRuleToIndex fills; it plays no part in
		 * equality.
		 */
		private WikiNamespace _namespace;
		
		public IndexElement(String graph, Node resource, WikiNamespace ns) {
			_graph = graph;
			_resource = resource;
			_namespace = ns;
		}
		
		public IndexElement(String graph, Node resource) {
			_graph = graph;
			_resource = resource;
			_namespace = null;
		}
		
		/**
		 * Only graph and resource are compared, so elements built without a namespace, as the
		 * getRules methods do, still find entries added with one.
		 */
		public boolean equals(Object o) {
			if(o != null && o instanceof IndexElement) {
				IndexElement e = (IndexElement)o;
				return _graph.equals(e.getGraph()) && _resource.equals(e.getResource());
			}
			return false;
		}
		
		public int hashCode() {
			// Built from the same two fields as equals, so equal elements always hash alike.
			return _graph.hashCode() + _resource.hashCode();
		}
		
		public String getGraph() {
			return _graph;
		}
		
		public Node getResource() {
			return _resource;
		}
		
		public WikiNamespace getNamespace() {
			return _namespace;
		}	
	}
	
	
	/**
	 * wraps a rule as a node of the rule graph (parents and children).
	 *
	 */
	public static class RuleNode {
		Rule _r;
		List<RuleNode> _children;
		List<RuleNode> _parents;
		
		/** properties and categories defined in the head of this rule */
		List<Node> _definedProperties;
		List<Node> _definedCategories;
		/** properties and categories used in the body of this rule */
		List<Node> _usedProperties;
		List<Node> _usedCategories;
		
		
		public RuleNode(Rule r) {
			_r = r;
			_children = new ArrayList<RuleNode>();
			_parents = new ArrayList<RuleNode>();
			_definedProperties = new ArrayList<Node>();
			_definedCategories = new ArrayList<Node>();
			_usedProperties = new ArrayList<Node>();
			_usedCategories = new ArrayList<Node>();
		}
		
		/**
		 * Keeps the same Rule and copies the four resource lists, but starts with empty children
		 * and parents; buildTreeFromRoot relies on this to build a tree detached from the live
		 * graph.
		 */
		public RuleNode(RuleNode node) {
			_r = node.getRule();
			_children = new ArrayList<RuleNode>();
			_parents = new ArrayList<RuleNode>();
			_definedProperties = new ArrayList<Node>(node.getDefinedProperties());
			_definedCategories = new ArrayList<Node>(node.getDefinedCategories());
			_usedProperties = new ArrayList<Node>(node.getUsedProperties());
			_usedCategories = new ArrayList<Node>(node.getUsedCategories());
		}

		public String toString() {
			return _r.getRuleURI();
		}
		
		/**
		 * Equality is by rule URI alone, so contains, indexOf and remove on the link lists match
		 * any node of the same rule.
		 */
		public boolean equals(Object o) {
			if(o!= null && o instanceof RuleNode) {
				RuleNode e = (RuleNode)o;
				return _r.getRuleURI().equals(e.getRule().getRuleURI());
			}
			return false;
		}
		
		/**
		 * Skips the node itself and nodes already present, so a rule never becomes its own child
		 * and each link is stored once; addParent follows the same rule.
		 */
		public void addChild(RuleNode rule) {
			if(!this.equals(rule) && !_children.contains(rule))
				_children.add(rule);
		}
		
		public void addChildren(List<RuleNode> rules) {
			for(RuleNode n : rules) addChild(n);
		}
		
		public void addParent(RuleNode rule) {
			if(!this.equals(rule) && !_parents.contains(rule))
				_parents.add(rule);
		}
		
		public void addParents(List<RuleNode> rules) {
			for(RuleNode n : rules) addParent(n);
		}
		
		public Rule getRule() {
			return _r;
		}
		
		public List<RuleNode> getChildren() {
			return _children;
		}
		
		public List<RuleNode> getParents() {
			return _parents;
		}
		
		public void addDefinedProperty(Node r) {
			_definedProperties.add(r);
		}
		
		public void addDefinedCategory(Node r) {
			_definedCategories.add(r);
		}
		
		public void addUsedProperty(Node r) {
			_usedProperties.add(r);
		}
		
		public void addUsedCategory(Node r) {
			_usedCategories.add(r);
		}
		
		protected List<Node> getDefinedProperties() {
			return _definedProperties;
		}
		
		protected List<Node> getDefinedCategories() {
			return _definedCategories;
		}
		
		protected List<Node> getUsedProperties() {
			return _usedProperties;
		}
		
		protected List<Node> getUsedCategories() {
			return _usedCategories;
		}
		
		/**
		 * Writes UTF-8 bytes into an in-memory buffer and decodes them back; the platform default
		 * charset is used only if UTF-8 is reported unsupported.
		 */
		public static String serializeAsXML(List<RuleNode> nodes, String graph, boolean recursive) 
				throws XMLStreamException, FactoryConfigurationError {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(buffer, "UTF-8");
			
			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("rules");
			serializeRuleNode(nodes, graph, xmlStream, recursive);
			xmlStream.writeEndElement();
			xmlStream.writeEndDocument();
			xmlStream.flush();
			xmlStream.close();
			String xmlResult;
			try {
				xmlResult = buffer.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				xmlResult = buffer.toString();
			}
			return xmlResult;
		}
		
		private static void serializeRuleNode(List<RuleNode> nodes, String graph, XMLStreamWriter xmlStream, boolean recursive) throws XMLStreamException {
			// Starts with an empty ancestor path for cycle detection.
			serializeRuleNode(nodes, graph, xmlStream, recursive, new ArrayList<RuleNode>());
		}
		
		private static void serializeRuleNode(List<RuleNode> nodes, String graph, XMLStreamWriter xmlStream, boolean recursive, List<RuleNode> path) throws XMLStreamException {
			// Fresh serializers are created on every call, including each level of recursion.
			RuleSerializer easyreadible = new EasyReadibleRuleSerializer();
			RuleSerializer stylized = new StylizedEnglishRuleSerializer();
			for(RuleNode node : nodes) {
				xmlStream.writeStartElement("rule");
				// Prefers the wiki URI mapped by TSCURIStore and falls back to the raw URI; the
				// defining and using entries below follow the same rule.
				Node wikiURI = TSCURIStore.getInstance().getWikiURI(Node.createURI(node.getRule().getRuleURI()));
				xmlStream.writeAttribute("id", wikiURI == null ? node.getRule().getRuleURI() : wikiURI.getURI());
				if(node.getRule().getType() != null) xmlStream.writeAttribute("type", 
						node.getRule().getType().name());
				xmlStream.writeAttribute("native", Boolean.toString(node.getRule().isNative()));
				xmlStream.writeAttribute("active", Boolean.toString(node.getRule().isActive()));
				xmlStream.writeAttribute("dirty", Boolean.toString(node.getRule().IsDirty()));
				xmlStream.writeAttribute("leaf", Boolean.toString(node.getChildren().size() == 0));
				// Native rules write their native text as element content, yet the readable
				// renderings below are still built from getRuleText whenever it is not null.
				String ruleText = node.getRule().isNative() ? node.getRule().getNativeRuleText() : node.getRule().getRuleText();
				xmlStream.writeCharacters(ruleText);
				if(node.getRule().getRuleText() != null) {
					com.hp.hpl.jena.reasoner.rulesys.Rule r = JenaRuleUtil.parseRule(node.getRule().getRuleText(), graph);
					String result = easyreadible.serializeRule(r, graph, node.getRule().getType());
					xmlStream.writeStartElement("easyreadible");
					xmlStream.writeCharacters(result);
					xmlStream.writeEndElement();
					result = stylized.serializeRule(r, graph, node.getRule().getType());
					xmlStream.writeStartElement("stylizedenglish");
					xmlStream.writeCharacters(result);
					xmlStream.writeEndElement();
				}
				// Order inside each rule element is defined categories, defined properties, used
				// categories, used properties, then nested child rules.
				for(Node r : node.getDefinedCategories()) {
					xmlStream.writeStartElement("defining");
					wikiURI = TSCURIStore.getInstance().getWikiURI(Node.createURI(r.getURI()));
					xmlStream.writeCharacters(wikiURI == null ? r.getURI() : wikiURI.getURI());
					xmlStream.writeEndElement();
				}
				for(Node r : node.getDefinedProperties()) {
					xmlStream.writeStartElement("defining");
					wikiURI = TSCURIStore.getInstance().getWikiURI(Node.createURI(r.getURI()));
					xmlStream.writeCharacters(wikiURI == null ? r.getURI() : wikiURI.getURI());
					xmlStream.writeEndElement();
				}
				for(Node r : node.getUsedCategories()) {
					xmlStream.writeStartElement("using");
					wikiURI = TSCURIStore.getInstance().getWikiURI(Node.createURI(r.getURI()));
					xmlStream.writeCharacters(wikiURI == null ? r.getURI() : wikiURI.getURI());
					xmlStream.writeEndElement();
				}
				for(Node r : node.getUsedProperties()) {
					xmlStream.writeStartElement("using");
					wikiURI = TSCURIStore.getInstance().getWikiURI(Node.createURI(r.getURI()));
					xmlStream.writeCharacters(wikiURI == null ? r.getURI() : wikiURI.getURI());
					xmlStream.writeEndElement();
				}		
				// path holds the ancestors of the current node, so a node that repeats on its own
				// path is written without its children, which ends recursion on cycles; for A→B→A
				// the inner A stays unexpanded. Removing after the recursive call lets the same
				// node still expand under other branches.
				if(recursive && !path.contains(node)) {
					path.add(node);
					serializeRuleNode(node.getChildren(), graph, xmlStream, recursive, path);
					path.remove(path.size()-1);
				}
				xmlStream.writeEndElement();
			}
		}
	}
	
	
	/**
	 * indexes resources on both sides (body and head of a rule).
	 *
	 * @param e resource
	 * @param index specifies whether the resource e appears in the head or body of a rule.
	 * @param rule rule
	 */
	protected void addRuleToIndex(IndexElement e, Index index, RuleNode rule) {
		// Lists are created lazily on the first rule for a key.
		if(!index.getIndex().containsKey(e)) {
			index.getIndex().put(e, new ArrayList<RuleNode>());
		}
		List<RuleNode> list = index.getIndex().get(e);
		list.add(rule);
		
		// literals are not linked into the rule graph
		if(e.getResource().isLiteral()) return;
		
		// building tree: if an element appears in the body,
		// it will be linked with all its elements in the head.
		// vice versa: if an element appears in the head,
		// it will be linked with all its occurings in the body.
		if(index == Index.BODY) {
			// Linking works in either insertion order, because whichever rule is added second
			// finds the other in the opposite map. If R1 defines P in its head and R2 later uses P
			// in its body, R2 gains child R1 and R1 gains parent R2.
			if(Index.HEAD.getIndex().containsKey(e)) {
				List<RuleNode> children = Index.HEAD.getIndex().get(e);
				rule.addChildren(children);
				for(RuleNode c : children) c.addParent(rule);
			}
			
			// Only URI elements tagged PROPERTY or CATEGORY reach the used lists; others are
			// linked but not listed.
			if(e.getResource().isURI()) {
				if(e.getNamespace() == WikiNamespace.PROPERTY) {
					rule.addUsedProperty(e.getResource());
				}
				if(e.getNamespace() == WikiNamespace.CATEGORY) {
					rule.addUsedCategory(e.getResource());
				}
			}
		}
		if(index == Index.HEAD) {
			if(Index.BODY.getIndex().containsKey(e)) {
				List<RuleNode> parents = Index.BODY.getIndex().get(e);
				for(RuleNode p : parents) p.addChild(rule);
				rule.addParents(parents);
			}
			
			// Same filtering as for the body, feeding the defined lists instead.
			if(e.getResource().isURI()) {
				if(e.getNamespace() == WikiNamespace.PROPERTY) {
					rule.addDefinedProperty(e.getResource());
				}
				if(e.getNamespace() == WikiNamespace.CATEGORY) {
					rule.addDefinedCategory(e.getResource());
				}
			}
		}
	}
	
	
	/**
	 * removes rule from the index.
	 * 
	 * @param e resource
	 * @param index specifies whether the resource e appears in the head or body of a rule.
	 * @param rule rule
	 */
	protected void removeRuleToIndex(IndexElement e, Index index, RuleNode rule) {
		// Nothing happens when the element is not indexed.
		if(index.getIndex().containsKey(e)) {
			List<RuleNode> list = index.getIndex().get(e);
			int pos = list.indexOf(rule);
			RuleNode r = list.get(pos);
			// The node is unlinked from all its neighbours before it leaves the list, so no other
			// node keeps a link to it.
			for(RuleNode c : r.getChildren())
				c.getParents().remove(r);
			for(RuleNode p : r.getParents())
				p.getChildren().remove(r);
			list.remove(r);
			// Dropping empty lists keeps key presence meaning at least one rule, which
			// getDefiningRules relies on to return an empty list.
			if(list.size()==0) index.getIndex().remove(e);
		}
	}
	
	
	/**
	 * marks rules changed within the last two days (or without a known
	 * date of last change) as dirty and clears the flag of all others.
	 */
	protected void clearDirtyFlag() {
		// The write lock keeps readers from seeing flags mid-update while every rule in every
		// graph is rewritten.
		_rwl.writeLock().lock();
		Calendar c = Calendar.getInstance();
		// Example: run on day 10, the cutoff is day 8, so a rule changed on day 9 becomes dirty
		// and one changed on day 7 does not.
		c.add(Calendar.DAY_OF_YEAR, -2);
		Date twoDaysBefore = c.getTime();
		try {
			for(Map<String, RuleNode> m : _graphIndex.values()) {
				for(RuleNode n : m.values()) {
					Rule r = n.getRule();
					Date lastChange = r.getDateOfLastChange();
					// Rules without a change date are always treated as dirty.
					r.setDirty(lastChange == null ? true : lastChange.after(twoDaysBefore));
				}
			}
		} finally {
			_rwl.writeLock().unlock();
		}
	}
	
	
	/**
	 * builds a tree from a "root" node. If the "root" node has n parents,
	 * n paths will be build, and put into a tree data structure (could be more than one root).
	 * 
	 * @param nodes "root" nodes
	 * @return tree structure (If the "root" node has n parents,
	 * n paths will be build, and put into a tree data structure. 
	 * For now all parents will be included in tree)
	 */
	protected List<RuleNode> buildTreeFromRoot(List<RuleNode> nodes) {
		// Each stack holds one path from a starting node up through its ancestors, with the
		// topmost ancestor on top.
		List<Stack<RuleNode>> stacks = new ArrayList<Stack<RuleNode>>();
		for(RuleNode n : nodes) {
			Stack<RuleNode> stack = new Stack<RuleNode>();
			stacks.add(stack);
			stack.push(n);
			_buildTreeFromRoot(n, stack, stacks);
		}
		// for generating tree: a node can have multiple parents,
		// so each path is merged into the result, reusing nodes
		// already present on the same level and copying new ones.
		List<RuleNode> result = new ArrayList<RuleNode>();
		// Popping gives the topmost ancestor first, so the result's top level holds ancestors and
		// each path descends to the starting node. For C with parentless parents A and B, stacks
		// [C,A] and [C,B] yield A→C and B→C, with C copied under each.
		for(Stack<RuleNode> stack : stacks) {
			List<RuleNode> children = result;
			while(!stack.isEmpty()) {
				RuleNode n = stack.pop();
				// Matching is by rule URI against the current level only, so a rule can appear at
				// several places in the tree.
				if(!children.contains(n)) {
					// Copies have no links, so children added here form the new tree and leave the
					// live graph untouched.
					n = new RuleNode(n);
					children.add(n);
					children = n.getChildren();
				} else {
					RuleNode existingnode = children.get(children.indexOf(n));
					children = existingnode.getChildren();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Extends stack with each parent not already on it and recurses; the first parent reuses the
	 * current stack, and every further parent gets a new stack registered in stacks.
	 */
	private void _buildTreeFromRoot(RuleNode node, Stack<RuleNode> stack, List<Stack<RuleNode>> stacks) {
		int i=0;
		Stack<RuleNode> newstack;
		// Snapshot taken before any push, so sibling branches start from the same path and do not
		// see pushes made by earlier branches.
		Stack<RuleNode> copystack = new Stack<RuleNode>();
		copystack.addAll(stack);
		for(RuleNode n : node.getParents()) {
			// Skipping parents already on the path stops cycles from recursing forever.
			if(copystack.contains(n)) continue;
			if(i==0) newstack = stack;
			else {
				newstack = new Stack<RuleNode>();
				newstack.addAll(copystack);
				stacks.add(newstack);
			}
			newstack.push(n);
			_buildTreeFromRoot(n, newstack, stacks);
			i++;
		}
		
	}
	
	
	/**
	 * Hooks called by addRule and removeRule while the write lock is held; a null from indexRule
	 * makes addRule log an error and skip storing and metadata.
	 */
	protected abstract RuleNode indexRule(Rule r, String graph);
	protected abstract void removeRuleFromIndex(Rule r, String graph);
	
	/**
	 * Maps graph to rule URI to node; it is the source for getRule, getRootRules,
	 * getDependantRules and clearDirtyFlag.
	 */
	protected Map<String,Map<String,RuleNode>> _graphIndex = new HashMap<String,Map<String,RuleNode>>();
	/**
	 * Lookups share the read lock, while adding, removing and the dirty-flag update hold the write
	 * lock.
	 */
	private ReadWriteLock _rwl = new ReentrantReadWriteLock();
	
	
	public void addRule(Rule r, String graph) {
		_rwl.writeLock().lock();
		try {
			RuleNode node = indexRule(r, graph);
			if(node == null) {
				_log.error("Can not index rule: "+r.getRuleURI());
				return;
			}
			
			if(!_graphIndex.containsKey(graph)) {
				_graphIndex.put(graph, new HashMap<String,RuleNode>());
			}
			Map<String,RuleNode> ruleIndex = _graphIndex.get(graph);
			// A second add with the same rule URI replaces the stored node for that URI.
			ruleIndex.put(r.getRuleURI(), node);
			
			// Must follow the put because updateRuleMetadata reads the node back through getRule;
			// taking the read lock there works since a reentrant lock lets the write-lock holder
			// also take the read lock.
			updateRuleMetadata(r, graph);
		} finally {
			_rwl.writeLock().unlock();
		}
	}
	
	
	private void updateRuleMetadata(Rule r, String graph) {
		try {
			java.net.URI ruleURI = new java.net.URI(r.getRuleURI());
			String fragment = ruleURI.getFragment();
			// Example: a fragment "r1$$Speed" gives the rule name "Speed"; a fragment without "$$"
			// leaves the name null.
			String ruleName = (fragment != null && fragment.contains("$$"))? ruleURI.getFragment().split("\\$\\$")[1] : null;
			
			// prepare for clearing. If the rule URI fragment carries a rule name after "$$",
			// the ruleSubj is graph + rule namespace + rule name, otherwise it is the rule URI
			Node ruleSubj = ruleName != null ? 
					Node.createURI(graph+WikiNamespace.RULE.getNamespaceSuffix()+ruleName)
					: Node.createURI(r.getRuleURI());
			
			// remove previous triples
			String removeSparul = "DELETE DATA FROM "+iriRef(graph)+" { "+iriRef(ruleSubj.getURI())+" ?p ?o . } ";
			ASTSparul ast = SparulParser.parse(removeSparul);
			SparulCommand.parse(ast).execute(_driver);

			// set hasruletext property
			Node hasruletext = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Has_rule_text");
			// The native text is stored as a plain string-typed literal.
			Node l = Node.createLiteral(r.getNativeRuleText(), null, PropertyType._str.getRDFDatatype());
			Triple t = Triple.create(ruleSubj, hasruletext, l);
			_driver.insertTriple(t, graph);

			
			// set isactive property
			Node isactive = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Is_rule_active");
			// Boolean.toString yields "true" or "false", typed with the boolean datatype.
			l = Node.createLiteral(new Boolean(r.isActive()).toString(), null, PropertyType._boo.getRDFDatatype());
			t = Triple.create(ruleSubj, isactive, l);
			_driver.insertTriple(t, graph);
			
			// set isnative property
			Node isnative = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Is_rule_native");
			l = Node.createLiteral(new Boolean(r.isNative()).toString(), null, PropertyType._boo.getRDFDatatype());
			t = Triple.create(ruleSubj, isnative, l);
			_driver.insertTriple(t, graph);


			// Not null here, because addRule stored the node just before calling this method.
			RuleNode node = getRule(r.getRuleURI(), graph);
			
			// set useCategory property
			List<Node> usesCategories = node.getUsedCategories();
			Node uses_category = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Uses_category");
			for(Node res : usesCategories) {
				t = Triple.create(ruleSubj, uses_category, res);
				_driver.insertTriple(t, graph);
			}
			
			// set usesProperty property
			List<Node> usesProperties = node.getUsedProperties();
			Node uses_property = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Uses_property");
			for(Node res : usesProperties) {
				t = Triple.create(ruleSubj, uses_property, res);
				_driver.insertTriple(t, graph);
			}
			
			// set definesProperty property
			List<Node> definesProperties = node.getDefinedProperties();
			Node defines_property = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Defines_property");
			for(Node res : definesProperties) {
				t = Triple.create(ruleSubj, defines_property, res);
				_driver.insertTriple(t, graph);
			}
			
			// set definesCategories property
			List<Node> definesCategories = node.getDefinedCategories();
			Node defines_category = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+"Defines_category");
			for(Node res : definesCategories) {
				t = Triple.create(ruleSubj, defines_category, res);
				_driver.insertTriple(t, graph);
			}
			
		} catch (TokenMgrError e) {
			_log.error(e);
		} catch (TripleStoreException e) {
			_log.error(e);
		} catch (ParseException e) {
			_log.error(e);
		} catch (UnknownSparulCommand e) {
			_log.error(e);
		} catch (WrongSparulCommand e) {
			_log.error(e);
		} catch (URISyntaxException e) {
			_log.error(e);
		}
	}
	
	
	/**
	 * Rejects control characters, space and the listed delimiters, then wraps the IRI in angle
	 * brackets; "a b" throws with index 1.
	 */
	private static String iriRef(String iri) throws URISyntaxException {
		for(int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				throw new URISyntaxException(iri, "Illegal character in IRI", i);
			}
		}
		return "<"+iri+">";
	}
	
	
	public void removeRule(String ruleID, String graph) {
		_rwl.writeLock().lock();
		try {
			// An unknown graph or rule ID returns silently.
			Map<String,RuleNode> ruleIndex = _graphIndex.get(graph);
			if(ruleIndex == null) return;

			RuleNode r = ruleIndex.get(ruleID);
			if(r == null) return;
	
			// The subclass hook runs before the map entry is removed, while the node can still be
			// found.
			removeRuleFromIndex(r.getRule(), graph);
			ruleIndex.remove(ruleID);
		} finally {
			_rwl.writeLock().unlock();
		}
	}
	
	
	public RuleNode getRule(String ruleID, String graph) {
		_rwl.readLock().lock();
		try {
			Map<String,RuleNode> ruleIndex = _graphIndex.get(graph);
			if(ruleIndex == null) return null;
			RuleNode r = ruleIndex.get(ruleID);
			return r;
		} finally {
			_rwl.readLock().unlock();
		}
	}
	
	
	/**
	 * A root has no parents, meaning no indexed rule's body shares an element with its head.
	 */
	public List<RuleNode> getRootRules(String graph) {
		_rwl.readLock().lock();
		try {
			Map<String,RuleNode> ruleIndex = _graphIndex.get(graph);
			if(ruleIndex == null) return new ArrayList<RuleNode>();
			Collection<RuleNode> ruleNodes =  ruleIndex.values();
			List<RuleNode> result = new ArrayList<RuleNode>();
			for(RuleNode n : ruleNodes) {
				if(n.getParents().size()==0) result.add(n);
			}
			return result;
		} finally {
			_rwl.readLock().unlock();
		}
	}
	
	
	/**
	 * Any exception yields an empty list; a null graph, for example, fails in
	 * IndexElement.hashCode and ends here.
	 */
	public List<RuleNode> getRules(Node r, String graph) {
		_rwl.readLock().lock();
		try {
			IndexElement e = new IndexElement(graph, r);
			return new ArrayList<RuleNode>(lookup(e));
		} catch (Exception e) {
			return new ArrayList<RuleNode>();
		} finally {
			_rwl.readLock().unlock();
		}
	}
	
	
	/**
	 * The string is tried both as a URI and as a literal, and both result sets are merged; lookup
	 * returns a new set each time, so adding to it changes no index.
	 */
	public List<RuleNode> getRules(String r, String graph) {
		_rwl.readLock().lock();
		Set<RuleNode> result;
		try {
			IndexElement e1 = new IndexElement(graph, Node.createURI(r));
			IndexElement e2 = new IndexElement(graph, NodeUtil.createLiteral(r));
			result = lookup(e1);
			result.addAll(lookup(e2));
		} catch (RuntimeException e) {
			return new ArrayList<RuleNode>();
		} finally {
			_rwl.readLock().unlock();
		}
		return new ArrayList<RuleNode>(result);
	}
	
	
	/**
	 * Collects rules whose body or head elements match the fragment, merged into one list.
	 */
	public List<RuleNode> getRulesByFragment(String fragment, String graph) {
		_rwl.readLock().lock();
		try {
			Set<RuleNode> result = new HashSet<RuleNode>();
			result.addAll(lookup(fragment, Index.BODY, graph));
			result.addAll(lookup(fragment, Index.HEAD, graph));
			return new ArrayList<RuleNode>(result);
		} finally {
			_rwl.readLock().unlock();
		}
	}

	
	public List<RuleNode> getDependantRules(String ruleID, String graph) {
		_rwl.readLock().lock();
		try {
			Map<String,RuleNode> ruleIndex = _graphIndex.get(graph);
			if(ruleIndex == null) return new ArrayList<RuleNode>();
			RuleNode r = ruleIndex.get(ruleID);
		
			if(r == null || r.getChildren() == null) return new ArrayList<RuleNode>();
		
			// Returns the node's own children list rather than a new one.
			return r.getChildren();
		} finally {
			_rwl.readLock().unlock();
		}
	}
	
	
	
	/**
	 * returns all rules which defines a specific resource.
	 * 
	 * @param r property of which the definition should be retrieved
	 * @param graph graph from which the rule should be collected
	 * @return List&lt;RuleNode&gt; of rules which defines the property
	 */
	public List<RuleNode> getDefiningRules(Node r, String graph) {
		_rwl.readLock().lock();
		try {
			IndexElement e = new IndexElement(graph, r);
			// Only heads are searched, and the index's own list is returned when present.
			List<RuleNode> ruleNodes = Index.HEAD.getIndex().get(e);
			if(ruleNodes != null) return ruleNodes;
			return new ArrayList<RuleNode>();
		} finally {
			_rwl.readLock().unlock();
		}
	}
	
	
	/**
	 * Merges the rules from both sides into a new set.
	 */
	private Set<RuleNode> lookup(IndexElement e) {
		List<RuleNode> _appearInBody = Index.BODY.getIndex().get(e);
		List<RuleNode> _appearInHead = Index.HEAD.getIndex().get(e);
		
		Set<RuleNode> set= new HashSet<RuleNode>();
		if(_appearInBody != null) set.addAll(_appearInBody);
		if(_appearInHead != null) set.addAll(_appearInHead);
		return set;
	}
	
	
	private List<RuleNode> lookup(String fragment, Index index, String graph) {
		// Matching is a case-insensitive substring test: "spe" matches the local name "Speed".
		fragment = fragment.toLowerCase();
		Set<RuleNode> set = new HashSet<RuleNode>();
		for(IndexElement e : index.getIndex().keySet()) {
			// A null graph matches elements from every graph.
			if(graph != null && !graph.equals(e.getGraph())) continue;
			Node o = e.getResource();
			// Elements that are neither URIs nor literals are never matched.
			if(o.isURI()) {
				if(o.getLocalName().toLowerCase().contains(fragment)) {
					List<RuleNode> nodes = index.getIndex().get(e);
					set.addAll(nodes);
				}
			}  else if(o.isLiteral()) {
				if(o.getLiteralLexicalForm().toLowerCase().contains(fragment)) {
					List<RuleNode> nodes = index.getIndex().get(e);
					set.addAll(nodes);
				}
			}
		}
		return new ArrayList<RuleNode>(set);
	}
	

	//////////// callback methods from SparulCommandModifier //////////
	
	public void onDelete(Triple t, String graph) {}

	/**
	 * Triple-level changes are ignored; only rule inserts and drops reach the index.
	 */
	public void onDrop(String baseURI) {}

	public void onInsert(Triple t, String graph) {}

	public void onLoad(String baseURI, String lang) {}
	
	/**
	 * Synchronizing on the indexer runs rule callbacks one at a time, on top of the write lock
	 * that addRule takes.
	 */
	public void onInsertRule(Rule r, String graph) {
		synchronized(this) {
			addRule(r, graph);
		}
	}
	public void onDropRule(String ruleID, String graph) {
		synchronized(this) {
			removeRule(ruleID, graph);
		}
	}
}
