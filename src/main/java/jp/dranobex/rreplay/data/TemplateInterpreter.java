/*
 * Executes the block tree built by ElementTemplate, a small subset of PHP template syntax, against
 * a shared variable table and returns the produced text. render walks the blocks: text is copied
 * out, if/else chains and foreach loops recurse into their child blocks, and statements go through
 * runScript, which splits lines and passes each to evaluateExpression. evaluateExpression
 * tokenizes an expression, converts it to postfix with the operators table and evaluates it on a
 * stack, reading names through resolveValue and writing through assignValue; expression values
 * travel as strings. A "$this->element" call starts a nested ElementTemplate with a copy of the
 * variable table, and continueCount carries a "continue" up through nested render calls to the
 * enclosing foreach.
 */
package jp.dranobex.rreplay.data;

public final class TemplateInterpreter extends BaseController{

	/** continue の待ち回数。0より大きい間はブロックの実行を抜ける */
	public int continueCount =0;
	
	//==========================================================================================
 	// メンバ変数
 	//==========================================================================================
	/** 変数テーブル。実行時に保持しておく変数を収めるテーブル。全てリファレンス扱い */
	public JsonObject variables;

	/** 演算子テーブル。解析した演算子と優先度 */
	public JsonObject operators;
	
	//==========================================================================================
 	// インターフェイス
 	//========================================================================================== 
	/** コンストラクタ */
	public TemplateInterpreter(DbHelper context, JsonObject arVariables)
	{
		super(context);
		// The passed table is stored as is, so assignments and foreach variables written here show
		// up in the caller's object.
		variables = arVariables;
		// Each operator gets the priority at the same position in the second list; a smaller
		// number binds tighter, so "*" (2) groups before "+" (3), comparisons (4 and 5) before
		// "&&" (6) and "||" (7), and "=" and ".=" (8) come last. "(" (9) outranks every operator
		// that can pop the stack, so none ever pops an open parenthesis.
		operators = new JsonObject(
				  "++,--,!,"
				+ "*,/,%,"
				+ "+,-,.,"
				+ "<,<=,>,>=,==,!=,===,!===,<>,&&,||,=,"
				+ ".=,(,)",
				  "1,1,1,"
				+ "2,2,2,"
				+ "3,3,3,"
				+ "4,4,4,4,5,5,5,5,5,6,7,8,"
				+ "8,9,10");
	}
	
	//==========================================================================================
 	// プライベートメソッド
 	//========================================================================================== 
	/** 値解決。変数名や連想配列から値を精査。連想配列のキーを解析し自分の元型を出す */
	private Object resolveValue(JsonObject arVariables, String token)
	{
		// Turns a token into its value: "" stays "", "empty(x)" and "isset(x)" give "1" or "0" by
		// whether x resolves to a blank value, quoted text loses its quotes, and anything else is
		// looked up as a name with an optional leading "$" then "@" and optional "[...]" keys. A
		// missing name resolves to itself only when it starts with a digit and has no "_", so "12"
		// gives "12" while "count" and "1_a" give "". With a null table an unquoted token comes
		// back unchanged.
		Object ret = token;
		int tkLen = token.length();
		
		//単純な必要をつかう
		if(tkLen == 0)
			ret = "";
		else if(token.startsWith("empty("))
		{
			//empty
			Object var = resolveValue(arVariables, substringRange(token, 6, tkLen-7));
			// The argument is the text between "empty(" and the last character, so the token must
			// end with ")".
			if(isBlank(var))
				ret = "1";
			else
				ret = "0";
		}else if(token.startsWith("isset("))
		{
			//isset
			Object var = resolveValue(arVariables, substringRange(token, 6, tkLen-7));
			// Like empty, it yields "1" or "0": a blank value gives "0".
			if(isBlank(var))
				ret = "0";
			else
				ret = "1";
		}else
		{
			//値の解析
			if(token.charAt(0)=='"')
				ret = substringRange(token, 1, tkLen-2);
			else if(token.charAt(0)=='\'')
				ret = substringRange(token, 1, tkLen-2);
			else if(arVariables != null)
			{
				String var = token;
				String childToken = "";
				
				//配列の場合
				if(token.indexOf("[") >= 0)
				{
					JsonObject arraryKey = splitArrayKey(token);
					var = arraryKey.getString("var_key");
					childToken = arraryKey.getString("child_token");
				}

				//変数キー名の変換		
				if(var.charAt(0)=='$')
					var = var.substring(1);
				if(var.charAt(0)=='@')
					var = var.substring(1);
				
				if(arVariables.containsKey(var) == false)
				{
					//値になるみたい
					char vName = var.charAt(0);
					if(('0' <= vName && vName <= '9') && (var.indexOf("_") == -1))
						ret = var;
					else
						ret = "";
				}else
				{
					//変数名で捜す
					ret = arVariables.get(var);
					// Only the first key is taken here; the rest of the token is resolved again
					// inside the found object, one level per call, and a found value that is not a
					// JsonObject gives "". Example: "$user['name']" reads user, then "name" inside
					// it.
					if(childToken.length() > 0)
					{
						//連想配列から値を取り出す
						if(ret instanceof JsonObject)
							ret = resolveValue((JsonObject)ret ,childToken);
						else
							ret = "";
					}
				}
			}	
		}
		return ret;
	}
	
	/** 変数の代入。連想配列のキーを解析し自分の元型に値を代入 */
	private void assignValue(JsonObject arVariables, String leftToken, Object value)
	{
		// Writes value at the place named by leftToken, descending one "[...]" level per pass with
		// the same key splitting that resolveValue uses. A level whose current value is blank is
		// replaced by a new JsonObject, so "$a['x'] = 1" with no a creates a as an object holding
		// x = 1. Only one leading "$" or "@" is removed per level.
		JsonObject itrVariables = arVariables;
		String itrLeftToken = leftToken;
		while(itrVariables != null && itrLeftToken.length() != 0)
		{
			//先頭の参照を外す
			String var = itrLeftToken;
			if(itrLeftToken.charAt(0)=='$')
				var = itrLeftToken.substring(1);
			if(itrLeftToken.charAt(0)=='@')
				var = itrLeftToken.substring(1);
			
			//配列の場合は外す
			String childToken = "";
			if(var.indexOf("[") >= 0)
			{
				JsonObject arrayKey = splitArrayKey(var);
				var = arrayKey.getString("var_key");
				childToken = arrayKey.getString("child_token");
			}
			
			if(childToken.length() <= 0)
			{
				//代入
				itrVariables.setValue(var, value);
				break;
			}else
			{				
				//連想配列から次の配列へ
				Object tmpVal= itrVariables.getObject(var);
				if(isBlank(tmpVal))
				{
					//配列の自動生成
					JsonObject tmpArray = new JsonObject();
					itrVariables.setValue(var, tmpArray);
					itrVariables = tmpArray;
				}else
				{
					itrVariables = (JsonObject)tmpVal;
				}

				//次の項目にする
				itrLeftToken = childToken;
			}
		}
	}
	
	/** 複数行のスクリプトを1行ずつ実行し、echoの結果を返す */
	private String runScript(String script)
	{
		// Returns the joined echo output of a multi-line script; other lines are evaluated only
		// for their effects, such as assignments. A "continue" raises continueCount and returns at
		// once, skipping the remaining lines, and the render call that ran this script then stops
		// as well.
		String ret ="";
		
		JsonObject rows = splitToJson("\n", script);
		int rowsSize = rows.size();
				
		//サイズ分解析
		for(int loop=0; loop<rowsSize ;loop++)
		{
			String row = rows.getStringByIndex(loop);
			 
			//コメントの排除
			// Everything from the first "//" outside quoted text on is dropped, so a quoted URL
			// stays whole.
			row = row.replaceAll("^((?:[^'\"/]|'[^']*'|\"[^\"]*\"|/(?!/))*)//.*", "$1");

			//未処理の文字列の前後の空白削除
			row = row.trim();
			if(row.length() == 0)
				continue;
			
			//後ろにくっついている";"を切る
			String exePhp = row.trim();;
			int rawLen = exePhp.length();
			int semiPos = exePhp.lastIndexOf(";");
			// Only a ";" at the very end is cut, so "echo $a;" becomes "echo $a" while inner
			// semicolons stay.
			if(semiPos == rawLen -1)
				exePhp = exePhp.substring(0, rawLen -1);
			respond("EXEC:"+exePhp);
			
			//PHPの実行
			String result ="";
			if(exePhp.startsWith("echo"))
			{
				// The four letters of "echo" and one following character are skipped before
				// evaluating.
				result = exePhp.substring(5);
				result = evaluateExpression(result);
				ret += result;
			}
			else if( exePhp.startsWith("continue") )
			{
				//スイッチのブレイク
				continueCount++;
				return ret;
			}
			else
			{
				result = evaluateExpression(exePhp);
			}
			respond("RESULT:"+result);
		}
		return ret;
	}
	
	/** 条件から式を取り出す */
	private static JsonObject parseCondition(String arPhp)
	{
		// Splits an if or else line into "condition" and "exec", the code after the condition. For
		// "else ..." the condition is "1", so that branch always runs when reached. Otherwise the
		// condition is the text inside the first parenthesis pair, matched by depth, and exec is
		// what follows its closing parenthesis: "if ($a > (1)) echo $a;" gives condition "$a >
		// (1)" and exec " echo $a;".
		JsonObject ret = new JsonObject();
		
		int startPos = 0;
		int endPos = arPhp.length();
		int parentCount = 0;
		if(arPhp.startsWith("else "))
		{
			ret.setValue("condition", "1");
			ret.setValue("exec", substringRange(arPhp, 5, endPos));
		}else
		{
			//カッコを除く
			for(int js=0;js < arPhp.length(); js++)
			{
				if(arPhp.charAt(js) == '(')
				{
					if(parentCount == 0)
						startPos = js;
					parentCount++;
				}
				if(arPhp.charAt(js) == ')')
				{
					parentCount--;
					if(parentCount == 0)
					{
						endPos = js;
						break;
					}
				}
			}
			ret.setValue("condition", substringRange(arPhp, startPos+1, endPos-startPos-1));
			ret.setValue("exec", substringRange(arPhp, endPos+1, arPhp.length()));
		}
		return ret;
	}
	
	/** エレメント呼び出しの解析 */
	private static JsonObject parseElementCall(String arScript)
	{
		// Reads "$this->element('name', array('k' => v, ...))": the name between the first quotes
		// becomes "element_path" under "/elements/", and each pair between "array(" and "))" is
		// stored with the key's quotes removed and the value as raw text. Example:
		// "$this->element('card', array('id' => $row['id']))" gives element_path "/elements/card"
		// and id "$row['id']".
		JsonObject ret = new JsonObject();
		
		String prefix = "$this->element('";
		ret.setValue("element_path", "/elements/"+arScript.substring(prefix.length(), arScript.indexOf("'", prefix.length())));
		
		//項目にして変数テーブルにセットする
		int itemListStartPos = arScript.indexOf("array(")+6;
		int itemListEndPos = arScript.indexOf("))");

		//セパレータで分解
		String params = substringRange(arScript, itemListStartPos, itemListEndPos-itemListStartPos);
		JsonObject items = splitToJson(",", params);
		
		//各設定項目をセット
		for(String key : items.keySet())
		{
			JsonObject keyValue = splitToJson("=>", items.getString(key));
			String itemKey = keyValue.getStringByIndex(0);
			String itemValue = keyValue.getStringByIndex(1);

			itemKey = itemKey.trim();
			itemKey = substringRange(itemKey, 1, itemKey.length()-2);
			itemValue = itemValue.trim();
			ret.setValue(itemKey, itemValue);
		}
		return ret;
	}
	
	/** 式の評価 */
	private String evaluateExpression(String token)
	{
		// Evaluates one expression or statement and returns its value as a string, with ""
		// standing for false.
		String exePhp = token;
		String result = "";
		
		//! を切り離す。これやらないと切り離されない
		exePhp = exePhp.replaceAll("!\\$", "! \\$");
		// "!" before "$" or "empty" is split off so it becomes its own operator token; "!=" is
		// left alone.
		exePhp = exePhp.replaceAll("!empty", "! empty");
		// elementPhp keeps the text before parenthesis padding, which parseElementCall needs:
		// padding would turn ")) " into ") ) " and lose its "))" end marker.
		String elementPhp = exePhp;
		
		//空白分解のために、括弧と文字列の間に空白を入れる
		exePhp = exePhp.replaceAll(" \\(", " \\( ");
		// Parentheses get spaces so they split into their own tokens; only a "(" after a space is
		// padded, so a call head such as "empty(" stays one token.
		exePhp = exePhp.replaceAll("\\) ", " \\) ");
		exePhp = exePhp.replaceAll("\\);", " \\);");
		// A call such as "empty($a) " keeps its closing parenthesis.
		exePhp = exePhp.replaceAll("(\\w\\([^()]*) \\)", "$1)");
		
		//セパレータで分解
		JsonObject tokens;

		//文字列の中に " が無ければ普通に区切る。文字列を崩したくないから
		if(exePhp.indexOf("\"") != -1 || exePhp.indexOf("'") != -1)
		{
			//文字列解析
			tokens = new JsonObject();
	        final String cSpace = " ";
	        if( exePhp.length() > 0 )
	        {
	            // Quoted text is rejoined after this split: pieces are glued with single spaces
	            // from one that starts with a quote to one that ends with the same quote, so "\"a
	            // b\" . $c" yields "\"a b\"", "." and "$c".
	            String[] tmpSplit = exePhp.split(cSpace);
	            String tmpItem = "";
	            String quotType = "";
	            
	            //セパレータで分解する
	            for( int loop=0; loop<tmpSplit.length; loop++)
	            {
	            	int itemLen = 0;
	                String itemStr = tmpSplit[loop];
	            	if( quotType.length() > 0 )
	            	{
	            		tmpItem += " " + itemStr;
	            		
	            		//現在のクオーテーションと同じ場合
	            		itemLen = itemStr.length() -1;
	            		if( itemStr.lastIndexOf(quotType) == itemLen )
	            			quotType = "";
	            	}
	            	else
	            	{
	            		tmpItem = itemStr;
	            		
	            		//クオーテーションから切り出したか
	            		if( itemStr.startsWith("\"") )
	            			quotType = "\"";
	            		if( itemStr.startsWith("'") )
	            			quotType = "'";
	            		
	            		//1単語でクオーテーションがそろったか
	            		itemLen = itemStr.length() -1;
	            		// A word that starts and ends with the quote, such as "'x'", closes at
	            		// once; for an unquoted word quotType is "" and lastIndexOf("") returns
	            		// the length, never the last index, so nothing changes.
	            		if( itemStr.lastIndexOf(quotType) == itemLen )
	            			quotType = "";
	            	}

	            	//項目が確定していたら設定
	            	if( quotType.length() == 0 )
	            	{
	            		String outPut = tmpItem.trim();
	            		tokens.append(outPut);
	            		tmpItem = "";
	            	}
	            }
	            
	            //余りは追加しておく
	            if( tmpItem.length() > 0 )
	            	tokens.append(tmpItem);
	        }
		}
		else
		{
			//普通に区切る
			tokens = splitToJson(" ", exePhp);
		}
		
		//典型的なPHPの行
		String firstToken = tokens.getStringByIndex(0);
		// An element call renders the named element file right here and returns its HTML as the
		// expression's value, so "echo $this->element(...)" outputs it.
		if(firstToken.startsWith("$this->element"))
		{
			//ファイルの読み込み
			JsonObject elementInit = parseElementCall(elementPhp);
			String filePath = elementInit.getString("element_path");
			
			//変数テーブルをコピー(リファレンスの時に壊れるが許容)
			JsonObject childVar = (JsonObject)variables.clone();
			
			//各設定項はをセット
			for(String key : elementInit.keySet())
			{
				if(key.equals("element_path") == false)
				{
					String value = elementInit.getString(key);
					// Each argument is resolved in the caller's table and written into the copy,
					// so the element sees the caller's variables plus its arguments.
					assignValue(childVar, key, resolveValue(variables, value));
				}
			}

			//ファイルの読み込みを実行
			ElementTemplate elementTemplate = new ElementTemplate(context, filePath, childVar);
			
			//結果格納
			String localExe = elementTemplate.render();
			return localExe;
		}else if(tokens.size() == 1)
		{
			// A lone token yields its resolved string. Objects fall back to the token text.
			String cond = tokens.getString("0");
			Object resolved = resolveValue(variables, cond);
			String valStr = "";
			if(resolved instanceof String)
				valStr = (String)resolved;
			else
				valStr = cond;
			return valStr; 
		}else
		{
			//RPN形式に移り変える
			JsonObject rpnTokens = new JsonObject();

			// Shunting-yard conversion: operands go straight to the output, an operator first pops
			// every stacked operator with an equal or smaller priority number and is then pushed,
			// and ")" pops back to its "(". Example: "$a + 2 * 3" becomes "$a 2 3 * +".
			java.util.Stack<String> rpnStack = new java.util.Stack<String>();
			for( int loop=0; loop<tokens.size(); loop++)
			{
				String itemStr = tokens.getStringByIndex(loop);
				int strLen = itemStr.length();
				// Empty tokens left by repeated spaces are skipped.
				if(strLen == 0)
					continue;
				
				if(operators.containsKey(itemStr))
				{
					//種類ごとに分岐
					if(itemStr.equals(")"))
					{
						//対応する ( までPOP
						while(rpnStack.isEmpty() == false)
						{
							// A ")" moves the operators stacked since its "(" into the output and
							// discards that "(".
							String rpnStr = rpnStack.pop();
							if(rpnStr.equals("("))
								break;
							rpnTokens.append(rpnStr);
						}
					}
					//左括弧はスタックに入れる
					else if(itemStr.equals("(")){
						rpnStack.push(itemStr);
					}
					else
					{
						//優先順位が低いものは取り出す
						while(rpnStack.isEmpty() == false)
						{
							String stPref = rpnStack.peek();
							if(parseIntOrZero(operators.getString(stPref)) > parseIntOrZero(operators.getString(itemStr)))
								break;
							String rpnStr = rpnStack.pop();
							rpnTokens.append(rpnStr);
						}
						rpnStack.push(itemStr);
					}
				} else if(itemStr.length()>0)
				{
					rpnTokens.append(itemStr);
				}
			}

			//解析したシンボルを排出する
			while(rpnStack.isEmpty() == false)
			{
				String rpnStr = rpnStack.pop();
				rpnTokens.append(rpnStr);
			}
			
			//演算
			String valStr = "";
			// The emptied stack now holds operands. Operand text is pushed unresolved and resolved
			// only when an operator pops it, which lets "=" use the raw left name as its target.
			// Results are pushed back as plain text, which is why "." wraps its result in quotes:
			// resolving "'ab'" gives "ab", while bare "ab" would resolve as a missing name to "".
			// Continuing the example with a = "4": "*" gives "6", then "+" gives "10".
			for( int loop=0; loop<rpnTokens.size(); loop++)
			{
				String itemStr = rpnTokens.getStringByIndex(loop);
				int strLen = itemStr.length();
				if(strLen == 0) continue;
				
				if(operators.containsKey(itemStr))
				{
					// result is "" here. It is the false value for every comparison and logical
					// operator, and also the result when an operand is missing.
					result = "";
					
					//エラー処理
					if(rpnStack.isEmpty() == true) return result;
					
					//単項
					String cond = rpnStack.pop();
					Object operand = resolveValue(variables, cond);
					// A resolved value that is not a string, such as an object, is used as its
					// token text.
					if(operand instanceof String)
						valStr = (String)operand;
					else
						valStr = cond;
					
					//単項演算
					int valInt =0;
					valInt = parseIntOrZero(valStr);
					boolean unary = false;
					
					// "++", "--" and "!" use only the operand just popped; "!" gives "1" for a
					// blank operand and "0" otherwise.
					if(itemStr.equals("++"))
					{
						unary = true;
						valInt++;
						result = Integer.toString(valInt);
					}else if(itemStr.equals("--"))
					{
						unary = true;
						valInt--;
						result = Integer.toString(valInt);
					}else if(itemStr.equals("!"))
					{
						unary = true;
						boolean blank = isBlank(valStr);
						if(blank)
							result ="1";
						else
							result ="0";
					}
					
					if(unary == false)
					{
						//エラー処理
						if(rpnStack.isEmpty() == true) return result;
						
						//2項
						String cond1 = rpnStack.pop();
						// The second pop is the left operand, since postfix places it deeper on
						// the stack: for "$a - 1" valInt1 is a and valInt is 1.
						Object leftOperand = resolveValue(variables, cond1);
						String valStr1;
						if(leftOperand instanceof String)
							valStr1 = (String)leftOperand;
						else
							valStr1 = cond1;
						int valInt1 = parseIntOrZero(valStr1);
						
						//2項演算
						if(itemStr.equals("*"))
							valStr = Integer.toString(valInt1*valInt);
						else if(itemStr.equals("/"))
							valStr = Integer.toString(valInt1/valInt);
						else if(itemStr.equals("%"))
							valStr = Integer.toString(valInt1%valInt);
						else if(itemStr.equals("+"))
							valStr = Integer.toString(valInt1+valInt);
						else if(itemStr.equals("-"))
							valStr = Integer.toString(valInt1-valInt);
						else if(itemStr.equals("."))
							valStr = "'"+valStr1+valStr+"'";
						else if(itemStr.equals("<"))
						{
							if( valInt1 < valInt )
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("<="))
						{
							if( valInt1 <= valInt )
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals(">"))
						{
							if( valInt1 > valInt )
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals(">="))
						{
							if( valInt1 >= valInt )
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("=="))
						{
							boolean match = valStr1.equals(valStr);
							// "==" also counts an empty left side as equal to a right side of "0",
							// so "$missing == 0" gives "1".
							if(valStr.equals("0"))
							{
								if(valStr1.length() == 0)
									match = true;
							}
							if(match)
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("!="))
						{
							boolean match = valStr1.equals(valStr);
							if(match == false)
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("==="))
						{
							if(valStr1.equals(valStr))
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("!==="))
						{
							// "!===" and "<>" give the same result as "!=": "1" when the two
							// strings differ.
							boolean match = valStr1.equals(valStr);
							if(match == false)
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("<>"))
						{
							boolean match = valStr1.equals(valStr);
							if(match == false)
								valStr ="1";
							else
								valStr = result;
						}
						else if(itemStr.equals("&&"))
						{
							//空白でなければtrue
							boolean val1Blank = isBlank(valStr1);
							boolean val2Blank = isBlank(valStr);
							if(val1Blank == false && val2Blank == false)
								valStr = ("1");
							else
								valStr = result;
						}
						else if(itemStr.equals("||"))
						{
							//空白でなければtrue
							boolean val1Blank = isBlank(valStr1);
							boolean val2Blank = isBlank(valStr);
							if(val1Blank == false || val2Blank == false)
								valStr = ("1");
							else
								valStr = result;
						}
						else if(itemStr.equals("="))
						{
							// The resolved right operand, which may be an object, is stored under
							// the raw left token, and the right side's text becomes the
							// expression's value.
							assignValue(variables, cond1, operand);
						}
						else if(itemStr.equals(".="))
						{
							// The variable and the expression result both receive the unquoted
							// concatenation.
							assignValue(variables, cond1, valStr1+valStr);
							valStr = valStr1 + valStr;
						}
						else
						{
							valStr = result;
						}
					}
					else
					{
						valStr = result;
					}
					
					//演算結果をスタックに戻す
					rpnStack.push(valStr);
				} else{
					rpnStack.push(itemStr);
				}
			}
			// The last operator's result is returned, so operands with no operator give "". A
			// concatenation's result loses its quotes.
			result = valStr;
			if(valStr.startsWith("'"))
				result = (String)resolveValue(variables, valStr);
		}
		
		return result;
	}

	/** 配列結果の分解 */
	private JsonObject splitArrayKey(String token)
	{
		// Splits a token at its first "[...]" into "var_key", the text before it, and
		// "child_token", the key's value followed by the rest of the token. The key is resolved
		// against this interpreter's own table, so "$a[$i]['x']" with i = "2" gives var_key "$a"
		// and child_token "2['x']"; a quoted key loses its quotes, and an unquoted word that is no
		// variable resolves to "".
		JsonObject ret = new JsonObject();
		int keyStart = token.indexOf("[");
		int KeyEnd = token.indexOf("]");
		String key = token.substring(keyStart+1, KeyEnd);
		Object resolved = resolveValue(variables, key);
		String keyStr = "";
		if(resolved instanceof String)
			keyStr = (String)resolved;
		else
			keyStr = key;
		String cTokens = keyStr +token.substring(KeyEnd+1);
		ret.setValue("var_key", token.substring(0, keyStart));
		ret.setValue("child_token", cTokens);
		return ret;
	}
	
	//==========================================================================================
 	// パブリックメソッド
 	//========================================================================================== 
	/** スクリプトを実行。スクリプトの種類によって処理を分岐 */
	public final String render(JsonObject arBlocks)
	{
		// Walks index keys from "0" up to the object's size minus one and joins their output. done
		// lets only the first true branch of an if/elseif/else chain run: IF resets it, and each
		// tested branch sets it to whether its condition held, so later ELSEIF nodes at this level
		// are skipped once one has run.
		int blocksSize = arBlocks.size();
		
		//実行済みかどうか。IFで初期化し、ELSEIFへ引き継ぐ
		boolean done = false;
		
		StringBuilder returnStr = new StringBuilder();
		//サイズ繰り返し
		for(int line=0; line<blocksSize; line++)
		{
			String output = "";
			
			if(arBlocks.isObject(line+""))
			{
				JsonObject rowBlock = arBlocks.getObject(line+"");
				String blockType = rowBlock.getString("BLOCK");
				String exePhp = rowBlock.getString("PHP");

				//種類ごとの処理
				if(blockType.equals("IF") || blockType.equals("ELSEIF"))
				{
					if(blockType.equals("IF"))
						done = false;
					
					respond("IF:"+exePhp);

					//実行済みなら実行しない
					if(done == false)
					{
						JsonObject cParts = parseCondition(exePhp);
						String expr = (String)cParts.getString("condition");
						String exec = (String)cParts.getString("exec");
						
						//条件判定
						expr = evaluateExpression(expr);
						
						respond("codition:"+expr);

						//ブランクでなければ実行
						boolean next;
						if(isBlank(expr))
							next = false;
						else {
							next=true;
						}
						done = next;

						//合致したら実行する
						if(next)
						{
							// A taken branch first runs the code after its condition (the inline
							// statement of a brace-style line, or just ":" in the colon form,
							// which outputs nothing) and then renders the node's child blocks.
							output = runScript(exec);
							output += render(rowBlock);
						}
					}
				}else 	if(blockType.equals("FOREACH"))
				{
					//foreach実装
					JsonObject cParts = new JsonObject();

					//演算子を展開
					String expr = exePhp.substring(exePhp.indexOf("(")+1, exePhp.lastIndexOf(")"));
					// The header is reduced to its names: "foreach ($items as $i => $row):"
					// becomes "$items $i $row" and "foreach ($items as $row)" becomes "$items
					// $row".
					expr = expr.replaceAll(" as ", " ");
					expr = expr.replaceAll("=>", "");
					expr = expr.replaceAll("  ", " ");

					String[] cSplit = expr.trim().split(" ");
					if( cSplit.length == 2)
					{
						//foreach( $post as $item )
						cParts.setValue("list", cSplit[0]);
						cParts.setValue("value", cSplit[1]);
					}else if( cSplit.length == 3)
					{
						//foreach( $post as $key => $item )
						cParts.setValue("list", cSplit[0]);
						cParts.setValue("key", cSplit[1]);
						cParts.setValue("value", cSplit[2]);
					}

					String list = cParts.getString("list");
					String key = cParts.getString("key");
					String value = cParts.getString("value");
					Object iterObj = resolveValue(variables, list);
					if(iterObj instanceof JsonObject)
					{
						JsonObject iterArrays = (JsonObject)iterObj;
						// Each entry's key and value are written into the shared table before the
						// children render, so they stay set after the loop.
						for(String itr : iterArrays.keySet())
						{
							//イテレータを配列に格納
							Object itrObj = iterArrays.get(itr);
							assignValue(variables, key, itr);
							assignValue(variables, value, itrObj);
							
							output += render(rowBlock);
							// A "continue" in the body has stopped this iteration's nested render;
							// decrementing here consumes it so the next entry renders normally.
							if(continueCount > 0)
								--continueCount;
						}
					}else
					{
						// A list that does not resolve to an object outputs this marker text with
						// the list name.
						output += "FOREACH NONE:"+list+"<BR>";
					}
				}
				else
				{
					//分岐のない処理
					output = runScript(exePhp);
				}
			}
			else
			{
				//テンプレートファイルによるHTML
				output = arBlocks.getString(line+"");
				// Text blocks are output unchanged, with no variable substitution.
				respond(output);
			}
			//出力
			if(output.length() > 0)
				returnStr.append(output);
			// A pending continue stops this level too, so it travels up through IF nodes to the
			// enclosing foreach.
			if(continueCount > 0)
				break;
		}
		
		return returnStr.toString();
	}
}
