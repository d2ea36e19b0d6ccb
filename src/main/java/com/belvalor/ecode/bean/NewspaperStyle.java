/*
 * Serializable entry with an int position, a type string and a content string, which parseContent
 * links to other entries by matching words in their content. A caller passes the full entry list
 * to parseContent once. Afterwards getChilds returns the matches, or null if the call was skipped.
 */
package com.belvalor.ecode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewspaperStyle implements Serializable {

	
	private static final long serialVersionUID = 1L;
	/**
	 * 要打印的文本位置
	 */
	private int field;
	/**
	 *  打印类型
	 */
	private String fieldType;
	/**
	 *  打印内容
	 */
	private String fieldContent;
	/**
	 * 父节点字段
	 */
	private String parent;
	
	private List<NewspaperStyle> childs;
	
	
	public NewspaperStyle() {
	}
	
	
	/**
	 * Leaves parent and childs null. parseContent fills childs, and parent is only set through
	 * setParent.
	 */
	public NewspaperStyle( int field,String fieldType, String fieldContent) {
		super();
		this.field = field;
		this.fieldType = fieldType;
		this.fieldContent = fieldContent;
	}



	/**
	 * 解析配置的内容：收集位置和类型相同、且内容最后一段等于本内容第一段的子节点
	 * @param list 全部样式
	 */
	public void parseContent(List<NewspaperStyle> list)
	{
		// Runs at most once: after childs is created it is never rebuilt, even if a different list
		// is passed later. A null or empty list leaves childs null.
		if(childs == null && list!=null && !list.isEmpty())
		{
			childs = new ArrayList<NewspaperStyle>();
			// Splits on each single whitespace character.
			String[] array = TextUtils.split(fieldContent, "\\s");
			if(array!=null && array.length!=0)
			{
				// This local variable shadows the parent field, which this method never changes.
				String parent = array[0];
				for(NewspaperStyle item : list)
				{
					if(field == item.field && fieldType.equals(item.fieldType))
					{
						String[] ref = TextUtils.split(item.fieldContent, "\\s");
						if( ref!=null && ref.length!=0)
						{
							String fieldParent = ref[ref.length-1];
							
							// Example: if this content is "A B" and an entry with the same field
							// and type has content "X A", that entry's last word "A" equals this
							// entry's first word "A", so it is added. An entry whose content is
							// the single word "A" matches itself as well.
							if(parent.equals(fieldParent))
							{
								childs.add(item);
							}
						}
					}
				}
			}
		}
	}
	
	
	public int getField() {
		return field;
	}


	public void setField(int field) {
		this.field = field;
	}


	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldContent() {
		return fieldContent;
	}

	public void setFieldContent(String fieldContent) {
		this.fieldContent = fieldContent;
	}


	public String getParent() {
		return parent;
	}


	public void setParent(String parent) {
		this.parent = parent;
	}


	/**
	 * Returns the live list built by parseContent, or null before a call that got past its guard.
	 */
	public List<NewspaperStyle> getChilds() {
		return childs;
	}


	@Override
	public String toString() {
		return "NewspaperStyle [field=" + field + ", fieldType=" + fieldType
				+ ", fieldContent=" + fieldContent + "]";
	}
	
	

	
}
