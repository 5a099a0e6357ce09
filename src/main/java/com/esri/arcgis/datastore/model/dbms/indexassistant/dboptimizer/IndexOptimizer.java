/*
 * Builds index candidates from logged SQL by parsing each SELECT statement with the Presto SQL
 * parser and turning the columns it filters, joins, sorts and groups on into IndexCandidate
 * entries, each naming one table. getCandidates walks a list of SQLAggregation entries and maps
 * each statement's hash code to its candidates. getIndexCandidate does the work for one statement,
 * over a single table, an aliased table or a join of two tables. WHERE conditions go through
 * collectCandidates, which uses findCandidate to match qualified columns to tables, and
 * addCandidate filters each new candidate against those already found for the same table.
 * consolidateCandidates runs last to merge JOIN candidates of one table, and every method except
 * getCandidates is static, so the aggregation list given to the constructor is the only state.
 */
package com.esri.arcgis.datastore.model.dbms.indexassistant.dboptimizer;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.model.dbms.indexassistant.IndexAssistantUtils;
import com.esri.arcgis.datastore.model.dbms.indexassistant.dblog.SQLAggregation;
import com.esri.arcgis.datastore.model.logging.DataStoreLogHelper;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.facebook.presto.sql.parser.ParsingOptions;
import com.facebook.presto.sql.parser.SqlParser;
import com.facebook.presto.sql.tree.AliasedRelation;
import com.facebook.presto.sql.tree.BetweenPredicate;
import com.facebook.presto.sql.tree.ComparisonExpression;
import com.facebook.presto.sql.tree.DereferenceExpression;
import com.facebook.presto.sql.tree.Expression;
import com.facebook.presto.sql.tree.GroupBy;
import com.facebook.presto.sql.tree.GroupingElement;
import com.facebook.presto.sql.tree.Identifier;
import com.facebook.presto.sql.tree.InListExpression;
import com.facebook.presto.sql.tree.InPredicate;
import com.facebook.presto.sql.tree.Join;
import com.facebook.presto.sql.tree.JoinCriteria;
import com.facebook.presto.sql.tree.JoinOn;
import com.facebook.presto.sql.tree.JoinUsing;
import com.facebook.presto.sql.tree.Literal;
import com.facebook.presto.sql.tree.LogicalBinaryExpression;
import com.facebook.presto.sql.tree.NaturalJoin;
import com.facebook.presto.sql.tree.OrderBy;
import com.facebook.presto.sql.tree.Query;
import com.facebook.presto.sql.tree.QuerySpecification;
import com.facebook.presto.sql.tree.Relation;
import com.facebook.presto.sql.tree.SimpleGroupBy;
import com.facebook.presto.sql.tree.SortItem;
import com.facebook.presto.sql.tree.Statement;
import com.facebook.presto.sql.tree.Table;
import com.facebook.presto.sql.tree.TableSubquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@SuppressWarnings("unused")
public class IndexOptimizer {
  public static final int AGGR_NUM_DEFAULT_THRESHOLD_FOR_CANDIDATE = 5;
  private final static boolean debugMode = true;
  private final static boolean traceMode = true;
  /**
   * Statements to analyse, kept by reference as passed in; when null, getCandidates returns null
   * rather than an empty map.
   */
  private List<SQLAggregation> aggregations = null;
  /**
   * Receives a warning with the statement text whenever one statement fails to analyse in
   * getCandidates.
   */
  protected Logger logger = DataStoreLogHelper.getAdminLogger();
  private final static String invalidParamMessage = "";


  public IndexOptimizer(List<SQLAggregation> aggrs) {
    aggregations = aggrs;
  }

  /**
   * Entries with no statement or with no candidates are left out, so the map can be empty. When
   * two aggregations share a hash code, put keeps only the later one's candidates.
   */
  public Map<Integer, List<IndexCandidate>> getCandidates() throws DataStoreException {
    if (aggregations == null) {
      return null;
    }
    Map<Integer, List<IndexCandidate>> retMap = new HashMap<>();

    for (SQLAggregation aggregation : aggregations) {
      if (aggregation.getStatement() == null) {
        continue;
      }

      try {
        List<IndexCandidate> candidates = getIndexCandidate(aggregation.getStatement());
        if (candidates == null || candidates.size() < 1) {
          continue;
        }
        retMap.put(aggregation.getStatementHashCode(), candidates);
      } catch (Exception ex) {
        logger.log(Level.WARNING, DataStoreLogCode.PG_AUTOIDX_FAILED_TO_GENERATE_CANDIDATES, new String[]{aggregation.getStatement()});
      }
    }
    return retMap;
  }

  /**
   * Returns null for blank input, a statement that is not a query, or a query without FROM, and
   * otherwise a list that may be empty. Parse errors from the Presto parser propagate to the
   * caller.
   */
  public static List<IndexCandidate> getIndexCandidate(String statement) throws DataStoreException {

    if (statement == null || statement.trim().isEmpty()) {
      return null;
    }

    // Spatial filters are rewritten by IndexAssistantUtils before parsing, so the parser only ever
    // sees the normalized text.
    statement = IndexAssistantUtils.normalizeSpatialFilterInQuery(statement);

    ArrayList<IndexCandidate> candidates = new ArrayList<>();
    SqlParser sqlParser = new SqlParser();
    Statement s = sqlParser.createStatement(statement, new ParsingOptions());

    if (!(s instanceof Query)) {
      return null;
    }

    Query query = (Query) s;
    // Assumes the body is a plain SELECT; a set operation such as UNION fails this cast and the
    // exception reaches the caller.
    QuerySpecification qSpec = (QuerySpecification) query.getQueryBody();
    qSpec.getSelect();
    Optional<Relation> from = qSpec.getFrom();

    if (!from.isPresent()) {
      return null;
    }

    Optional<Expression> where = qSpec.getWhere();
    Optional<GroupBy> groupBy = qSpec.getGroupBy();
    Optional<OrderBy> orderBy = qSpec.getOrderBy();


    // At most one flag is set. A FROM of any other relation type leaves all four false, and the
    // method then returns an empty list.
    boolean singleTable = false;
    boolean aliasedTable = false;
    boolean implicitSubquery = false;
    boolean joinAutoGen = false;

    if (from.get() instanceof Table) {
      singleTable = true;
    } else if (from.get() instanceof AliasedRelation) {
      aliasedTable = true;
    } else if (from.get() instanceof TableSubquery) {
      implicitSubquery = true;
    } else if (from.get() instanceof Join) {
      joinAutoGen = true;
    }

    if (singleTable || aliasedTable) {
      Table t = null;
      String tableName = null;
      // An alias over anything but a table leaves t and tableName null. ORDER BY and GROUP BY then
      // add nothing, and a WHERE clause makes collectCandidates throw its not-supported exception.
      if (aliasedTable) {
        AliasedRelation aliasedRelation = (AliasedRelation) from.get();
        Relation r = aliasedRelation.getRelation();
        if (r instanceof Table) {
          t = (Table) r;
          tableName = t.getName().toString();
        }

      } else {
        t = (Table) from.get();
        tableName = t.getName().toString();
      }
      // WHERE candidates are gathered first, then ORDER BY, then GROUP BY. addCandidate drops a
      // later candidate on the same table that shares any column, so WHERE a = 1 ORDER BY a, b
      // keeps only [a].
      if (where.isPresent()) {
        Expression e = where.get();
        collectCandidates(candidates, new Relation[]{t}, e);
      }
      if (orderBy != null && orderBy.isPresent()) {
        List<SortItem> sortItems = orderBy.get().getSortItems();
        ArrayList<String> orderClm = new ArrayList<>();
        // Keeps sort keys that are plain or qualified columns, by field name only and in sort
        // order, so ORDER BY t.x, y DESC gives [x, y]. Expressions such as lower(x) are skipped,
        // and sort direction is ignored.
        for (SortItem si : sortItems) {
          if (si.getSortKey() instanceof Identifier) {
            Identifier sk = (Identifier) si.getSortKey();
            orderClm.add(sk.getValue());
          } else if (si.getSortKey() instanceof DereferenceExpression) {
            DereferenceExpression sk = (DereferenceExpression) si.getSortKey();
            orderClm.add(sk.getField().getValue());
          }
        }

        if (tableName != null && orderClm.size() > 0) {
          IndexCandidate orderCandidate = new IndexCandidate(tableName, orderClm.toArray(new String[orderClm.size()]), IndexCandidate.CandidateSource.ORDERBY);
          addCandidate(candidates, orderCandidate);
        }
      }
      if (groupBy.isPresent()) {
        List<GroupingElement> groupingElements = groupBy.get().getGroupingElements();
        ArrayList<String> groupClm = new ArrayList<>();
        // Only simple grouping elements with unqualified columns count; qualified columns,
        // expressions, ROLLUP, CUBE and GROUPING SETS contribute nothing.
        for (GroupingElement ge : groupingElements) {
          if (ge instanceof SimpleGroupBy) {
            SimpleGroupBy sge = (SimpleGroupBy) ge;
            List<Expression> gbExps = sge.getExpressions();
            for (Expression e : gbExps) {
              if (e instanceof Identifier) {
                Identifier ide = (Identifier) e;
                groupClm.add(ide.getValue());
              }
            }
          }
        }
        if (tableName != null && groupClm.size() > 0) {
          IndexCandidate groupCandidate = new IndexCandidate(tableName, groupClm.toArray(new String[groupClm.size()]), IndexCandidate.CandidateSource.GROUPBY);
          addCandidate(candidates, groupCandidate);
        }
      }
    } else if (implicitSubquery) {
      // subqueries are not analyzed
    } else if (joinAutoGen) {
      Join join = (Join) from.get();

      Join.Type type = join.getType();
      Relation left = join.getLeft();
      Relation right = join.getRight();

      // Only a join of exactly two tables, each optionally aliased, is analysed. A nested join or
      // a subquery on either side yields no candidates at all, including from WHERE.
      if ((left instanceof Table || left instanceof AliasedRelation) &&
        (right instanceof Table || right instanceof AliasedRelation)) {
        Optional<JoinCriteria> criteria = join.getCriteria();

        if (criteria.isPresent()) {
          JoinCriteria jCri = criteria.get();
          if (jCri instanceof JoinOn) {
            JoinOn jOn = (JoinOn) jCri;
            Expression exp = jOn.getExpression();
            // Splits the ON condition into its comparison leaves. OR is split the same way as AND,
            // so every equality in the tree contributes.
            List<Expression> compPredicates = retrievePredicatesFromExpression(exp, true);
            ArrayList<String> leftTableClm = new ArrayList<>();
            ArrayList<String> rightTableClm = new ArrayList<>();
            for (Expression expression : compPredicates) {
              if (expression instanceof ComparisonExpression) {
                ComparisonExpression ce = (ComparisonExpression) expression;
                ComparisonExpression.Operator compOp = ce.getOperator();
                if (compOp.equals(ComparisonExpression.Operator.EQUAL)) {
                  Expression leftC = ce.getLeft();
                  Expression rightC = ce.getRight();

                  if (leftC instanceof DereferenceExpression && rightC instanceof DereferenceExpression) {
                    DereferenceExpression dRefL = (DereferenceExpression) leftC;
                    DereferenceExpression dRefR = (DereferenceExpression) rightC;
                    // The left-hand column of an equality may belong to either table, and when its
                    // qualifier names the right relation the pair is swapped. For a JOIN b ON b.id
                    // = a.bid, b.id matches b, so a gets bid and b gets id.
                    boolean reversed = findCandidate(new Relation[]{right}, dRefL) != null;
                    leftTableClm.add((reversed ? dRefR : dRefL).getField().getValue());
                    rightTableClm.add((reversed ? dRefL : dRefR).getField().getValue());
                  }
                }
              }
            }
            // One multi-column JOIN candidate per side, with its columns in the order the
            // equalities appear in ON.
            if (left instanceof Table) {
              Table lT = (Table) left;
              IndexCandidate leftTableCandidate = new IndexCandidate(lT.getName().toString(), leftTableClm.toArray(new String[leftTableClm.size()]), IndexCandidate.CandidateSource.JOIN);
              addCandidate(candidates, leftTableCandidate);

            } else {
              // The outer check guarantees an AliasedRelation here; an alias over anything but a
              // table adds nothing.
              AliasedRelation aR = (AliasedRelation) left;
              if (aR.getRelation() instanceof Table) {
                Table lT = (Table) aR.getRelation();
                IndexCandidate leftTableCandidate = new IndexCandidate(lT.getName().toString(), leftTableClm.toArray(new String[leftTableClm.size()]), IndexCandidate.CandidateSource.JOIN);
                addCandidate(candidates, leftTableCandidate);
              }
            }
            if (right instanceof Table) {
              Table rT = (Table) right;
              IndexCandidate rightTableCandidate = new IndexCandidate(rT.getName().toString(), rightTableClm.toArray(new String[rightTableClm.size()]), IndexCandidate.CandidateSource.JOIN);
              addCandidate(candidates, rightTableCandidate);

            } else {
              AliasedRelation aR = (AliasedRelation) right;
              if (aR.getRelation() instanceof Table) {
                Table rT = (Table) aR.getRelation();
                IndexCandidate rightTableCandidate = new IndexCandidate(rT.getName().toString(), rightTableClm.toArray(new String[rightTableClm.size()]), IndexCandidate.CandidateSource.JOIN);
                addCandidate(candidates, rightTableCandidate);
              }
            }
          } else if (jCri instanceof JoinUsing) {
            JoinUsing jUsing = (JoinUsing) jCri;
            // USING names the same columns on both sides, so each table gets the same list, in
            // USING order.
            List<Identifier> identifiers = jUsing.getColumns();
            List<String> commonClm = new ArrayList<>();
            for (Identifier id : identifiers) {
              commonClm.add(id.getValue());
            }
            String leftTableName = getTableName(left);
            if (leftTableName != null) {
              IndexCandidate leftCandidate = new IndexCandidate(leftTableName, commonClm.toArray(new String[commonClm.size()]), IndexCandidate.CandidateSource.JOIN);
              addCandidate(candidates, leftCandidate);
            }

            String rightTableName = getTableName(right);
            if (rightTableName != null) {
              IndexCandidate rightCandidate = new IndexCandidate(rightTableName, commonClm.toArray(new String[commonClm.size()]), IndexCandidate.CandidateSource.JOIN);
              addCandidate(candidates, rightCandidate);
            }
          } else if (jCri instanceof NaturalJoin) {
            // natural joins produce no candidates
          }
        } else {
          // A comma-separated FROM or a CROSS JOIN has no criteria; any join conditions sit in
          // WHERE and are picked up below.
          if (type.equals(Join.Type.IMPLICIT)) {
            // implicit joins produce no candidates from the criteria
          }
        }
        if (where.isPresent()) {
          Expression e = where.get();
          // Left comes before right, so collectCandidates gives every unqualified WHERE column to
          // the left table.
          collectCandidates(candidates, new Relation[]{left, right}, e);
        }
      }
    }
    // merge join candidates on the same table
    return consolidateCandidates(candidates);
  }

  /**
   * Splits AND/OR trees into leaf predicates, from left to right. Comparisons, IN lists and
   * BETWEEN are kept, while an InPredicate, NOT, IS NULL and other nodes yield nothing, so a = 1
   * AND b IN (1, 2) returns only a = 1. With recursive false, a logical node is returned whole;
   * null input gives null.
   */
  public static List<Expression> retrievePredicatesFromExpression(Expression exp, boolean recursive) {
    if (exp == null) {
      return null;
    }
    ArrayList<Expression> predicates = new ArrayList<>();
    if (exp instanceof ComparisonExpression) {
      predicates.add(exp);
    }
    if (exp instanceof LogicalBinaryExpression) {
      if (recursive) {
        predicates.addAll(retrievePredicatesFromExpression(((LogicalBinaryExpression) exp).getLeft(), recursive));
        predicates.addAll(retrievePredicatesFromExpression(((LogicalBinaryExpression) exp).getRight(), recursive));
      } else {
        predicates.add(exp);
      }
    }
    if (exp instanceof InListExpression) {
      predicates.add(exp);
    }
    if (exp instanceof BetweenPredicate) {
      predicates.add(exp);
    }
    return predicates;
  }

  /**
   * Matches a qualified column such as r.name to the relation its qualifier names and returns a
   * single-column WHERE candidate, or null if none matches. Only a one-part qualifier is handled,
   * so s.t.col gives null, and the first matching relation wins.
   */
  private static IndexCandidate findCandidate(Relation[] relations, DereferenceExpression deTe) {
    if (deTe.getBase() instanceof Identifier) {
      final String baseIdentifier = ((Identifier) deTe.getBase()).getValue();

      // find the associated table by name or alias
      String associatedTableName = null;
      for (Relation r : relations) {
        if (r instanceof Table) {
          // The table name is compared to the qualifier ignoring case, and the qualifier's own
          // spelling becomes the candidate's table name.
          if (((Table) r).getName().toString().equalsIgnoreCase(baseIdentifier)) {
            associatedTableName = baseIdentifier;
            break;
          }
        } else if (r instanceof AliasedRelation) {
          AliasedRelation aRel = (AliasedRelation) r;
          if (aRel.getRelation() instanceof Table) {
            Table t = (Table) aRel.getRelation();
            // Aliases are compared case-sensitively and table names ignoring case; either way the
            // candidate carries the real table name, not the alias.
            if (aRel.getAlias().getValue().equals(baseIdentifier) || t.getName().toString().equalsIgnoreCase(baseIdentifier)) {
              associatedTableName = t.getName().toString();
              break;
            }
          }
        }
      }
      if (associatedTableName != null) {
        final String candidateColumn = deTe.getField().getValue();
        return new IndexCandidate(associatedTableName, new String[]{candidateColumn}, IndexCandidate.CandidateSource.WHERE);
      }
    }
    return null;
  }

  /**
   * Adds candidates for one WHERE expression over one or two relations, and predicateTables[0]
   * receives every unqualified column. Throws for an empty relation list or for a relation that is
   * not an optionally aliased table. Shapes it does not handle, such as a top-level OR or a
   * literal on the left of a comparison, add nothing.
   */
  private static void collectCandidates(ArrayList<IndexCandidate> candidates, Relation[] predicateTables, Expression predicate) throws DataStoreException {
    if (predicateTables == null || predicateTables.length < 1) {
      throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, invalidParamMessage);
    }

    for (Relation t : predicateTables) {
      if (!(t instanceof Table) && !(t instanceof AliasedRelation)) {
        throw new DataStoreException(DataStoreLogCode.GENERIC_OPERATION_NOT_SUPPORT);
      }
    }

    if (predicate instanceof ComparisonExpression) {
      ComparisonExpression compExp = (ComparisonExpression) predicate;
      ComparisonExpression.Operator compOp = compExp.getOperator();
      Expression left = compExp.getLeft();
      Expression right = compExp.getRight();

      // A column compared to a literal, with any operator. With one relation the qualifier is
      // ignored and the field name goes to that table, so t.x > 3 gives t[x]; in a join an
      // unmatched qualifier adds nothing.
      if ((left instanceof Identifier || left instanceof DereferenceExpression) && right instanceof Literal) {
        String tableName = getTableName(predicateTables[0]);
        String columnName = left instanceof DereferenceExpression ? ((DereferenceExpression) left).getField().getValue() : ((Identifier) left).getValue();
        // in a join a qualified column belongs to the table its qualifier names
        IndexCandidate candidate = predicateTables.length > 1 && left instanceof DereferenceExpression ? findCandidate(predicateTables, (DereferenceExpression) left) : new IndexCandidate(tableName, new String[]{columnName}, IndexCandidate.CandidateSource.WHERE);
        if (candidate != null) {
          addCandidate(candidates, candidate);
        }

      } else if (left instanceof DereferenceExpression) {

        DereferenceExpression dre_left = (DereferenceExpression) left;
        IndexCandidate leftCandidate = findCandidate(predicateTables, dre_left);
        // find right is also a dereference expression so it should be a comparison like r.name = bg.name
        if (compOp.equals(ComparisonExpression.Operator.EQUAL) && right instanceof DereferenceExpression) {
          IndexCandidate  rightCandidate = findCandidate(predicateTables, (DereferenceExpression) right);
          // Both sides count as join columns only when they match different tables. For a.x = a.y,
          // or when the right side matches nothing, only the left candidate is added, with WHERE
          // source.
          if (rightCandidate != null && (leftCandidate == null || !leftCandidate.getTableName().equalsIgnoreCase(rightCandidate.getTableName()))){
            rightCandidate.setSource(IndexCandidate.CandidateSource.JOIN);
            // Added straight to the list rather than through addCandidate, so it is not checked
            // against existing candidates of the same table.
            candidates.add(rightCandidate);

            if (leftCandidate != null){
              leftCandidate.setSource(IndexCandidate.CandidateSource.JOIN);
            }
          }
        }
        // add left candidate
        if (leftCandidate != null) {
          candidates.add(leftCandidate);
        }


      }
    } else if (predicate instanceof InPredicate) {
      InPredicate inPredicate = (InPredicate) predicate;
      // Only the tested value counts, not the list, and an unqualified value goes to the first
      // relation.
      if (inPredicate.getValue() instanceof Identifier) {
        String tableName = getTableName(predicateTables[0]);
        String columnName = ((Identifier) inPredicate.getValue()).getValue();
        IndexCandidate candidate = new IndexCandidate(tableName, new String[]{columnName}, IndexCandidate.CandidateSource.WHERE);
        addCandidate(candidates, candidate);
      } else if (inPredicate.getValue() instanceof DereferenceExpression) {
        DereferenceExpression deTe = (DereferenceExpression) inPredicate.getValue();
        IndexCandidate candidate = findCandidate(predicateTables, deTe);
        if (candidate != null) {
          candidates.add(candidate);
        }
      }
    } else if (predicate instanceof BetweenPredicate) {
      BetweenPredicate bePredicate = (BetweenPredicate) predicate;
      Expression exp = bePredicate.getValue();
      if (exp instanceof Identifier) {
        String tableName = getTableName(predicateTables[0]);
        String columnName = ((Identifier) exp).getValue();
        IndexCandidate candidate = new IndexCandidate(tableName, new String[]{columnName}, IndexCandidate.CandidateSource.WHERE);
        addCandidate(candidates, candidate);
      } else if (exp instanceof DereferenceExpression) {
        DereferenceExpression deTe = (DereferenceExpression) exp;
        IndexCandidate candidate = findCandidate(predicateTables, deTe);
        if (candidate != null) {
          candidates.add(candidate);
        }
      }
    } else if (predicate instanceof LogicalBinaryExpression) {
      LogicalBinaryExpression lExp = (LogicalBinaryExpression) predicate;
      LogicalBinaryExpression.Operator lOperator = lExp.getOperator();
      // Only AND is handled, so an OR at the top produces nothing. a = 1 AND b = 2 splits into two
      // leaves and yields two candidates, while a = 1 AND b = 2 AND c = 3 splits into three and
      // yields none.
      if (lOperator.equals(LogicalBinaryExpression.Operator.AND)) {

        List<Expression> expressions = retrievePredicatesFromExpression(predicate, true);
        if (expressions == null || expressions.size() != 2) {
          // at this moment only consider 2 expressions, otherwise - give up
          return;
        }
        ArrayList<DataStoreException> es = new ArrayList<>();
        for (final Expression expr : expressions) {
          if (expr instanceof ComparisonExpression) {
            ComparisonExpression compExp = (ComparisonExpression) expr;
            ComparisonExpression.Operator compOp = compExp.getOperator();
            Expression left = compExp.getLeft();
            Expression right = compExp.getRight();

            // Inside the AND, an unqualified column against a literal goes to the first relation.
            // A qualified one takes the branch below, where findCandidate matches it and it keeps
            // WHERE source unless it pairs with a column of the other table.
            if (left instanceof Identifier && right instanceof Literal) {
              String tableName = getTableName(predicateTables[0]);
              String columnName = ((Identifier) left).getValue();
              IndexCandidate candidate = new IndexCandidate(tableName, new String[]{columnName}, IndexCandidate.CandidateSource.WHERE);
              addCandidate(candidates, candidate);

            } else if (left instanceof DereferenceExpression) {
              DereferenceExpression dre_left = (DereferenceExpression) left;
              IndexCandidate leftCandidate = findCandidate(predicateTables, dre_left);
              // find right is also a dereference expression so it should be a comparison like r.name = bg.name
              if (compOp.equals(ComparisonExpression.Operator.EQUAL) && right instanceof DereferenceExpression) {
                IndexCandidate rightCandidate = findCandidate(predicateTables, (DereferenceExpression) right);

                if (rightCandidate != null && (leftCandidate == null || !leftCandidate.getTableName().equalsIgnoreCase(rightCandidate.getTableName()))){
                  rightCandidate.setSource(IndexCandidate.CandidateSource.JOIN);
                  candidates.add(rightCandidate);

                  if (leftCandidate != null){
                    leftCandidate.setSource(IndexCandidate.CandidateSource.JOIN);
                  }
                }
              }
              // add left candidate
              if (leftCandidate != null) {
                candidates.add(leftCandidate);
              }

            }
          } else if (expr instanceof InPredicate) {
            InPredicate inPredicate = (InPredicate) predicate;
            if (inPredicate.getValue() instanceof Identifier) {
              String tableName = ((Table) predicateTables[0]).getName().toString();
              Identifier value = (Identifier) inPredicate.getValue();
              IndexCandidate candidate = new IndexCandidate(tableName, new String[]
                {value.getValue()}, IndexCandidate.CandidateSource.WHERE);
            } else if (inPredicate.getValue() instanceof DereferenceExpression) {
              DereferenceExpression deTe = (DereferenceExpression) inPredicate.getValue();
              IndexCandidate candidate = findCandidate(predicateTables, deTe);
              if (candidate != null) {
                addCandidate(candidates, candidate);
              }
            }


          } else if (expr instanceof BetweenPredicate) {
            // The split keeps BETWEEN leaves, so d BETWEEN 1 AND 5 AND e = 2 yields candidates for
            // d and e on the first relation.
            BetweenPredicate bePredicate = (BetweenPredicate) expr;
            Expression expB = bePredicate.getValue();
            if (expB instanceof Identifier) {
              String tableName = getTableName(predicateTables[0]);
              Identifier value = (Identifier) expB;
              IndexCandidate candidate = new IndexCandidate(tableName, new String[]
                {value.getValue()}, IndexCandidate.CandidateSource.WHERE);
              addCandidate(candidates, candidate);
            } else if (expB instanceof DereferenceExpression) {
              DereferenceExpression deTe = (DereferenceExpression) expB;
              IndexCandidate candidate = findCandidate(predicateTables, deTe);
              if (candidate != null) {
                addCandidate(candidates, candidate);
              }
            }
          }

        }
      }
    } else {
      // other expression types are not supported
      return;
    }

  }

  /**
   * Unwraps one alias and returns the table name as the parser prints it, or null when the
   * relation is not a table.
   */
  private static String getTableName(Relation relation) {
    if (relation instanceof AliasedRelation) {
      relation = ((AliasedRelation) relation).getRelation();
    }
    return relation instanceof Table ? ((Table) relation).getName().toString() : null;
  }

  /**
   * Adds a candidate unless its table already has one that shares a column with it, compared
   * ignoring case. With t[a] present, t[a, b] is dropped and t[c] is added; a candidate for a
   * table not yet seen is always added.
   */
  private static void addCandidate(ArrayList<IndexCandidate> existingCandidates, IndexCandidate candidate) {
    String candidateTable = candidate.getTableName();
    boolean fullAdd = true;
    for (IndexCandidate existingCandidate : existingCandidates) {
      if (existingCandidate.getTableName().equalsIgnoreCase(candidateTable)) {
        fullAdd = false;
        break;
      }
    }
    // table level not found. adding the whole thing
    if (fullAdd) {
      existingCandidates.add(candidate);
      return;
    } else {
      boolean exist = false;
      String[] candidateColumns = candidate.getColumns();
      for (IndexCandidate existingCandidate : existingCandidates) {
        if (existingCandidate.getTableName().equalsIgnoreCase(candidateTable)) {
          String[] existingColumns = existingCandidate.getColumns();
          for (String candidateColumnName : candidateColumns) {
            for (String existingColumn : existingColumns) {
              if (candidateColumnName.equalsIgnoreCase(existingColumn)) {
                exist = true;
                break;
              }
            }
            if (exist){
              break;
            }
          }
          if (exist){
            break;
          }
        }
      }
      // only add if it totally not exist. otherwise, consolidate later.
      if (!exist) {
        existingCandidates.add(candidate);
      }
    }
  }
  /**
   * Merges JOIN candidates of one table and returns a new list; null input gives null. Sources are
   * taken in order and compared against a working copy. When a source and the first copy on the
   * same table with different columns are both JOIN, they become one candidate with the source
   * columns followed by the copy's, and that copy is used up. Every other source passes through
   * unchanged.
   */
  public static List<IndexCandidate> consolidateCandidates(List<IndexCandidate> ics){
    if (ics == null){
      return null;
    }

    List<IndexCandidate> tmpCandidates = new ArrayList<>();
    for (IndexCandidate thisIC : ics){
      // Copies with cloned column arrays, so the removals and merges below leave the input list
      // unchanged.
      tmpCandidates.add(new IndexCandidate(thisIC.getTableName(),thisIC.getColumns().clone(), thisIC.getSource()));
    }

    List<IndexCandidate> processed = new ArrayList<>();
    List<IndexCandidate> processedDups = new ArrayList();

    for (int i = 0; i< ics.size(); ++i){
      IndexCandidate sourceIc = ics.get(i);
      boolean toProceed = true;
      // A source already used up in an earlier merge is skipped; the match needs the same column
      // order and the same case.
      for (IndexCandidate existed : processedDups){
        if(sourceIc.getTableName().equalsIgnoreCase(existed.getTableName()) && Arrays.equals(sourceIc.getColumns(), existed.getColumns())){
          toProceed = false;
          break;
        }
      }
      if (toProceed) {
        boolean found = false;
        for (int j = 0; j < tmpCandidates.size(); ++j) {
          IndexCandidate destIc = tmpCandidates.get(j);
          if (sourceIc.getTableName().equalsIgnoreCase(destIc.getTableName())) {
            String[] sourceClms = sourceIc.getColumns();
            String[] destClms = destIc.getColumns();
            // A copy with the same columns, including the source's own copy, is passed over.
            if (Arrays.equals(sourceClms, destClms)) {
              // identical column lists are not merged
              continue;
            }

            // Merging needs JOIN on both sides, so a WHERE, ORDER BY or GROUP BY candidate on the
            // same table stays separate. JOIN t[a] and t[b] give t[a, b], while JOIN t[a], t[b]
            // and t[c] give t[a, b] and t[c, a].
            if (sourceIc.getSource().equals(IndexCandidate.CandidateSource.JOIN) &&
              destIc.getSource().equals(IndexCandidate.CandidateSource.JOIN)) {
              List<String> newClmns = new ArrayList<>();

              // Columns are joined end to end; repeated names are not removed.
              for (String clm : sourceClms) {
                newClmns.add(clm);
              }
              for (String clm : destClms) {
                newClmns.add(clm);
              }

              IndexCandidate newIc = new IndexCandidate(
                sourceIc.getTableName(), newClmns.toArray(new String[newClmns.size()]), sourceIc.getSource()
              );

              processed.add(newIc);
              found = true;
              processedDups.add(destIc);
              // Removing the used copy and then breaking keeps index j valid and merges each
              // source at most once.
              tmpCandidates.remove(j);
              break;
            }
          }
        }
        if (!found) {
          processed.add(sourceIc);
        }
      }
    }
    return processed;
  }

}
